/*
 * Rebuilds the update dialog's status text, progress bar, percentage and confirm button from
 * MainActivity's downloading, downloadProgress, downloadedApkFile and downloadedApkVersion fields.
 * It keeps no state beyond the views and the offered version, so it can run any number of times.
 * ApkDownloader reaches it through MainActivity.updateDownloader after each change of those
 * fields.
 */
package app.reminder2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.notifysync.ui.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Redraws the update dialog from MainActivity's download state: not started, downloading with its
 * percentage, or downloaded and ready to install. Runs on the main thread.
 */
public final class DownloadProgressUpdater extends Lambda implements Function0 {
    public final MainActivity activity;
    public final String version;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final TextView percentText;
    public final TextView confirmButton;

    public DownloadProgressUpdater(MainActivity activity, String version, TextView statusText, ProgressBar progressBar, TextView percentText, TextView confirmButton) {
        super(0);
        this.activity = activity;
        this.version = version;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.percentText = percentText;
        this.confirmButton = confirmButton;
    }

    /** Draws the dialog's first state; called before the dialog is shown. */
    public final void start() {
        invoke();
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        String version = this.version;
        boolean downloading = mainActivity.downloading;
        File apkFile = mainActivity.downloadedApkFile;
        // Checked first, so a running download wins over an earlier finished file.
        if (downloading) {
            int progress = mainActivity.downloadProgress;
            this.statusText.setText("正在下载新版本 " + version + "…");
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setProgress(progress);
            this.percentText.setVisibility(View.VISIBLE);
            this.percentText.setText(progress + "%");
            // Disabled so the button cannot start a second download while one runs.
            this.confirmButton.setEnabled(false);
            this.confirmButton.setText("下载中…");
        } else if (Intrinsics.areEqual(mainActivity.downloadedApkVersion, version) && apkFile != null && apkFile.exists()) {
            this.statusText.setText("新版本 " + version + " 已下载完成");
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setProgress(100);
            this.percentText.setVisibility(View.VISIBLE);
            this.percentText.setText("100%");
            this.confirmButton.setEnabled(true);
            this.confirmButton.setText("立即安装");
        } else {
            this.statusText.setText("发现新版本 " + version + "，是否立即更新？");
            // GONE rather than INVISIBLE, so the bar and the percentage take no space before a
            // download starts.
            this.progressBar.setVisibility(View.GONE);
            this.progressBar.setProgress(0);
            this.percentText.setVisibility(View.GONE);
            this.confirmButton.setEnabled(true);
            this.confirmButton.setText("立即更新");
        }
        return Unit.INSTANCE;
    }
}
