/*
 * Downloads one APK version in a coroutine and reports to MainActivity as it goes. invokeSuspend
 * streams the response into tmpFile, posting each new whole percentage to downloadProgress on the
 * UI thread, then moves tmpFile over apkFile. On success it clears downloading, sets progress to
 * 100 and records the file and version. On any exception it deletes tmpFile and resets downloading
 * and progress. Every UI change goes through runOnUiThread and ends in redraw.
 */
package app.reminder2;

import android.util.Log;
import android.widget.Toast;

import com.example.notifysync.R;
import com.example.notifysync.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

/**
 * Launched on the IO dispatcher by the update dialog's confirm button: downloads
 * &lt;update_server_url&gt;notify-sync-&lt;version&gt;.apk into tmpFile with progress, moves it to apkFile,
 * records it on MainActivity and starts the install. The dialog is redrawn on the main thread.
 */
public final class ApkDownloader extends ContinuationImpl implements Function2 {
    public final File apkFile;
    public final File tmpFile;
    public final MainActivity activity;
    public final String version;

    public ApkDownloader(File apkFile, File tmpFile, MainActivity mainActivity, String version, Continuation continuation) {
        super(continuation);
        this.apkFile = apkFile;
        this.tmpFile = tmpFile;
        this.activity = mainActivity;
        this.version = version;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ApkDownloader(this.apkFile, this.tmpFile, this.activity, this.version, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ApkDownloader task = (ApkDownloader) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MainActivity mainActivity = this.activity;
        String version = this.version;
        ResultKt.throwOnFailure(obj);
        try {
            // For version 2.1 the name notify-sync-2.1.apk is appended straight to the configured
            // server string, so that string must end with a slash.
            URL url = new URL(mainActivity.getString(R.string.update_server_url) + "notify-sync-" + version + ".apk");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Up to 10 s to connect and 30 s between reads; a timeout throws and lands in the
            // catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try {
                int status = connection.getResponseCode();
                // Any status other than 200 is thrown as an IOException and handled like a network
                // error.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status);
                }
                // This is -1 when the server sends no length, which the percentage line below
                // treats as unknown.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Last percentage posted, so the UI thread is only called when the whole number
                // changes, at most about a hundred times per download.
                int shown = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(this.tmpFile)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Without a length the bar stays at 0 until the end.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != shown) {
                            shown = percent;
                            // percent is a fresh local for each chunk, so each posted runnable
                            // carries its own value.
                            mainActivity.runOnUiThread(() -> {
                                mainActivity.downloadProgress = percent;
                                redraw(mainActivity);
                            });
                        }
                    }
                }
            } finally {
                // Runs on success and failure alike, after both streams are closed.
                connection.disconnect();
            }
            // An older file at apkFile is removed first so it cannot block the rename below.
            if (this.apkFile.exists()) {
                this.apkFile.delete();
            }
            if (!this.tmpFile.renameTo(this.apkFile)) {
                throw new IOException("cannot move " + this.tmpFile + " to " + this.apkFile);
            }
        } catch (Exception e) {
            Log.w("ApkDownloader", "download failed", e);
            this.tmpFile.delete();
            String message = e.getMessage();
            mainActivity.runOnUiThread(() -> {
                mainActivity.downloading = false;
                mainActivity.downloadProgress = 0;
                redraw(mainActivity);
                // A null exception message shows a generic text instead.
                Toast.makeText(mainActivity, "下载失败：" + (message != null ? message : "未知错误"), Toast.LENGTH_SHORT).show();
            });
            return Unit.INSTANCE;
        }
        File apk = this.apkFile;
        mainActivity.runOnUiThread(() -> {
            mainActivity.downloading = false;
            mainActivity.downloadProgress = 100;
            mainActivity.downloadedApkFile = apk;
            mainActivity.downloadedApkVersion = version;
            redraw(mainActivity);
            // Called only after the fields are set and the dialog redrawn, so the dialog already
            // shows the finished state when the install starts.
            mainActivity.installDownloadedApk(version);
        });
        return Unit.INSTANCE;
    }

    /** Redraws the update dialog if it is still open. */
    public static void redraw(MainActivity mainActivity) {
        DownloadProgressUpdater updater = mainActivity.updateDownloader;
        if (updater != null) {
            updater.invoke();
        }
    }
}
