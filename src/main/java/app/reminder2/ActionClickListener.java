/*
 * Handles one button click in one of two ways, chosen by kind. Kinds 0 and 1 pass the stored
 * string to the activity's permission-action handler. Any other kind treats the string as a target
 * version and either installs a package that is already downloaded or starts a new download. The
 * download path shares state with MainActivity. It reads downloadedApkVersion and
 * downloadedApkFile to reuse a finished file. It sets the downloading flag, downloadProgress and
 * downloadJob, and calls updateDownloader, before it launches an ApkDownloader coroutine on the IO
 * dispatcher.
 */
package app.reminder2;

import android.view.View;

import com.example.notifysync.ui.MainActivity;

import java.io.File;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Kinds 0 and 1 behave the same, and every other value takes the
     * update-download path.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a permission action name for kinds 0 and 1, and the target version string for every
     * other kind.
     */
    public final String name;

    public ActionClickListener(MainActivity activity, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
    }

    public final void onClick(View view) {
        String str = this.name;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$name");
                mainActivity.handlePermissionAction(str);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$name");
                mainActivity.handlePermissionAction(str);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                String targetVersion = str;
                Intrinsics.checkNotNullParameter(targetVersion, "$targetVersion");
                // reuse an already downloaded package of the same version
                if (Intrinsics.areEqual(mainActivity2.downloadedApkVersion, targetVersion)) {
                    File apkFile = mainActivity2.downloadedApkFile;
                    // The file must still exist on disk. If the version matches but the file is
                    // gone, the click falls through to a fresh download.
                    if (apkFile != null && apkFile.exists()) {
                        mainActivity2.installDownloadedApk(targetVersion);
                        return;
                    }
                }
                // downloading is set while a download is started, so further clicks are
                // ignored until it is cleared.
                if (!mainActivity2.downloading) {
                    // The external cache is preferred. When getExternalCacheDir returns null
                    // because external storage is unavailable, the internal cache directory is
                    // used instead.
                    File externalCacheDir = mainActivity2.getExternalCacheDir();
                    if (externalCacheDir == null) {
                        externalCacheDir = mainActivity2.getCacheDir();
                    }
                    // For version 2.1 the final file is notify-sync-2.1.apk and the temporary file
                    // is notify-sync-2.1.apk.download, both in the chosen cache directory.
                    File file = new File(externalCacheDir, "notify-sync-" + targetVersion + ".apk");
                    File tmpFile = new File(file.getAbsolutePath() + ".download");
                    // The flag and the zero progress are set before the updater runs, so the
                    // refreshed UI already shows a started download at 0.
                    mainActivity2.downloading = true;
                    mainActivity2.downloadProgress = 0;
                    DownloadProgressUpdater updateCallback = mainActivity2.updateDownloader;
                    if (updateCallback != null) {
                        updateCallback.invoke();
                    }
                    ApkDownloader block = new ApkDownloader(file, tmpFile, mainActivity2, targetVersion, null);
                    // The job is kept in downloadJob, and it runs within the activity's
                    // lifecycle scope.
                    mainActivity2.downloadJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity2), Dispatchers.getIO(), CoroutineStart.DEFAULT, block);
                    return;
                }
                return;
        }
    }
}
