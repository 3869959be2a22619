/*
 * Drives MainActivity's update flow against a separate server process that serves the APK files a
 * test puts into a temporary folder. @Before starts that process when it is not running and clears
 * the folder, so each test offers exactly the versions it creates. The process and folder are
 * static and last for the whole class. Each test starts an activity and waits for its version
 * check, then checks the update button, the dialog, the download progress, the saved file and the
 * install or settings intents.
 */
package com.example.notifysync.ui;

import static com.example.notifysync.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.notifysync.R;

import app.reminder2.VersionCheckTask;
import app.reminder2.VersionResponse;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.Unit;
import kotlinx.coroutines.Job;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In-app update against stubs/UpdateServer.java on port 8765 (R.string.update_server_url). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final int PORT = 8765;
    private static File apkDir;
    /**
     * Shared by all tests; null before the first one, and started again once it has died or been
     * stopped.
     */
    private static Process server;

    @Before
    public void serveEmptyFolder() throws Exception {
        if (apkDir == null) {
            apkDir = Files.createTempDirectory("update-server").toFile();
        }
        // Clearing before each test, not after, means a test starts with no APK even when the one
        // before it failed midway.
        for (File f : apkDir.listFiles()) {
            f.delete();
        }
        if (server == null || !server.isAlive()) {
            // inheritIO sends the server's output and errors to the test's own console.
            server = new ProcessBuilder("java", "stubs/UpdateServer.java", String.valueOf(PORT), apkDir.getPath())
                    .inheritIO().start();
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                // Fails at once if the process has exited, instead of polling for the full 30
                // seconds.
                assertTrue("update server exited", server.isAlive());
                // A successful connect means the server is listening; until then the connect is
                // refused and the loop retries every 100 ms.
                try (Socket s = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (Exception e) {
                    assertTrue("update server did not start", System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }
        }
    }

    @AfterClass
    public static void stopServerAndDeleteFolder() throws Exception {
        stopServer();
        if (apkDir != null) {
            for (File f : apkDir.listFiles()) {
                f.delete();
            }
            apkDir.delete();
        }
    }

    private static void stopServer() throws Exception {
        if (server != null) {
            // Waiting for the process to end frees the port before a later test starts a new
            // server.
            server.destroy();
            server.waitFor();
        }
    }

    private static byte[] apk(String version, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the bytes are the same on every run; they are returned for
        // comparison with what the app downloads.
        new Random(size).nextBytes(bytes);
        // The version in the file name is what the server offers; an accompanying .important file
        // marks that version as important.
        Files.write(new File(apkDir, "notify-sync-" + version + ".apk").toPath(), bytes);
        return bytes;
    }

    /** Starts MainActivity (app version 1.0.0) and waits until its version check is through. */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Job check = activity.versionCheckJob;
        // The job counts as done once it is no longer active, whether it completed or was
        // cancelled.
        waitFor("version check", 15000, () -> !check.isActive());
        // Runs what the finished check posted to the main looper, such as showing the button or
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View button(MainActivity activity) {
        return activity.findViewById(R.id.btn_update_app);
    }

    private static TextView dialogView(MainActivity activity, int id) {
        return activity.updateDialog.findViewById(id);
    }

    @Test
    public void newerVersionShowsUpdateButtonOnHomePageOnly() throws Exception {
        // Of 0.9 and 1.0.1 the dialog names 1.0.1, the newer one, and appears only after the
        // button is tapped.
        apk("0.9", 10);
        apk("1.0.1", 10);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, button(activity).getVisibility());
        assertNull(activity.updateDialog);
        activity.findViewById(R.id.tv_tab_settings).performClick();
        // The button is hidden on the settings tab and comes back on the home tab.
        assertEquals(View.GONE, button(activity).getVisibility());
        activity.findViewById(R.id.tv_tab_home).performClick();
        assertEquals(View.VISIBLE, button(activity).getVisibility());
        button(activity).performClick();
        assertTrue(activity.updateDialog.isShowing());
        assertEquals("发现新版本 1.0.1，是否立即更新？", dialogView(activity, R.id.tv_update_status).getText().toString());
        dialogView(activity, R.id.btn_dialog_cancel).performClick();
        // updateDialog is cleared only once the posted dismissal work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.updateDialog);
    }

    @Test
    public void olderOrEqualVersionShowsNothing() throws Exception {
        // Equal and older versions both count as not newer; each APK is deleted after its round so
        // the next round sees only its own.
        for (String version : new String[] {"1.0.0", "0.9.9"}) {
            apk(version, 10);
            MainActivity activity = start();
            assertEquals(version, View.GONE, button(activity).getVisibility());
            assertNull(version, activity.updateVersion);
            assertNull(version, activity.updateDialog);
            new File(apkDir, "notify-sync-" + version + ".apk").delete();
        }
    }

    @Test
    public void importantVersionOpensDialogThatCannotBeDismissed() throws Exception {
        apk("2.0", 10);
        new File(apkDir, "notify-sync-2.0.important").createNewFile();
        MainActivity activity = start();
        // An important version opens the dialog without a tap, so the test waits for it to appear.
        waitFor("update dialog", 15000, () -> activity.updateDialog != null);
        AlertDialog dialog = activity.updateDialog;
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialogView(activity, R.id.btn_dialog_cancel).getVisibility());
        // Tapping the hidden cancel, pressing back and touching outside must all leave the same
        // dialog showing.
        dialogView(activity, R.id.btn_dialog_cancel).performClick();
        dialog.onBackPressed();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertTrue(dialog.isShowing());
        assertSame(dialog, activity.updateDialog);
    }

    /** Opens the update dialog, taps confirm and records every percentage the dialog shows. */
    private static List<String> download(MainActivity activity) throws Exception {
        button(activity).performClick();
        List<String> shown = new ArrayList<>();
        // The watcher is attached before confirm, so the first value, 0%, is recorded.
        dialogView(activity, R.id.tv_update_percent).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        TextView confirm = dialogView(activity, R.id.btn_dialog_confirm);
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        assertEquals("下载中…", confirm.getText().toString());
        Job job = activity.downloadJob;
        // A second tap on the disabled button must not replace the running job.
        confirm.performClick();
        assertSame("second tap starts nothing", job, activity.downloadJob);
        // downloading turns false after success and failure alike; the callers check which of the
        // two happened.
        waitFor("download", 30000, () -> !activity.downloading);
        return shown;
    }

    @Test
    public void downloadShowsProgressAndLandsAsVersionedApk() throws Exception {
        // 1 << 20 is 1,048,576 bytes, large enough for the progress to pass 50% on its way.
        byte[] bytes = apk("1.0.1", 1 << 20);
        MainActivity activity = start();
        List<String> shown = download(activity);
        assertEquals("0%", shown.get(0));
        assertTrue(shown.toString(), shown.contains("50%"));
        assertEquals("100%", shown.get(shown.size() - 1));
        ProgressBar bar = activity.updateDialog.findViewById(R.id.progress_update);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals("立即安装", dialogView(activity, R.id.btn_dialog_confirm).getText().toString());
        File file = new File(activity.getExternalCacheDir(), "notify-sync-1.0.1.apk");
        assertEquals(file, activity.downloadedApkFile);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // No .download file remains once the APK carries its final name.
        assertFalse(new File(file.getPath() + ".download").exists());
    }

    @Test
    public void installSendsViewIntentOrOpensUnknownSourcesSettings() throws Exception {
        apk("1.0.1", 4096);
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        download(activity);
        // The install starts without another tap when this app may request installs; if no intent
        // was started, the latest toast serves as the failure message.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file reaches the installer through the app's FileProvider under external_cache, and
        // the receiver gets read permission.
        assertEquals("content://com.example.notifysync.fileprovider/external_cache/notify-sync-1.0.1.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // When installs are not allowed, tapping install opens this package's unknown-sources
        // settings page instead.
        dialogView(activity, R.id.btn_dialog_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.example.notifysync", settings.getData().toString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A version whose APK was never downloaded starts nothing and only shows a toast.
        activity.installDownloadedApk("1.0.2");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("安装包不存在，请重新下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownOrAnsweringAnErrorLeavesAppAsItWas() throws Exception {
        // An empty folder answers /version with 404.
        MainActivity activity = start();
        assertEquals(View.GONE, button(activity).getVisibility());
        assertNull(activity.updateVersion);

        // The APK vanishes between the check and the download: the download answers 404.
        apk("1.0.1", 10);
        activity = start();
        new File(apkDir, "notify-sync-1.0.1.apk").delete();
        // download still returns here, because downloading turns false after the failure too.
        download(activity);
        // After the 404 the dialog is back to its state before confirm: status text, confirm
        // enabled, no progress bar, no file and no partial file.
        assertEquals("发现新版本 1.0.1，是否立即更新？", dialogView(activity, R.id.tv_update_status).getText().toString());
        assertTrue(dialogView(activity, R.id.btn_dialog_confirm).isEnabled());
        assertEquals(View.GONE, activity.updateDialog.findViewById(R.id.progress_update).getVisibility());
        assertNull(activity.downloadedApkFile);
        assertFalse(new File(activity.getExternalCacheDir(), "notify-sync-1.0.1.apk.download").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));

        // With the process stopped, the check cannot connect and the app shows nothing; the next
        // test's @Before starts the server again.
        stopServer();
        activity = start();
        assertEquals(View.GONE, button(activity).getVisibility());
        assertNull(activity.updateVersion);
    }

    @Test
    public void versionsCompareNumericallyPartByPart() throws Exception {
        MainActivity activity = start();
        String[][] cases = {
                // local, remote, newer?
                {"1.0", "1.0.0.1", "yes"}, {"1.0.0.1", "1.0", "no"}, {"1.0.0", "1.0", "no"},
                {"1.2", "1.10", "yes"}, {"1.10", "1.9.9", "no"}, {"1.0.0", "1.0.beta", "no"},
                {"1.0.x", "1.0.1", "yes"}, {"1.0.rc1", "1.0.0", "no"}, {"1.0.0", "2", "yes"},
        };
        for (String[] c : cases) {
            activity.appVersionName = c[0];
            // invokeSuspend runs the task's body on the test thread with a prepared response, so
            // no server is involved; status 200 is handled as a valid answer.
            new VersionCheckTask(activity, new VersionResponse(c[1], 200, 0), null).invokeSuspend(Unit.INSTANCE);
            assertEquals(c[0] + " vs " + c[1], c[2].equals("yes") ? c[1] : null, activity.updateVersion);
        }
        activity.appVersionName = "1.0.0";
        // A 500 answer leaves no update version and no dialog, even though 9.0 is newer.
        new VersionCheckTask(activity, new VersionResponse("9.0", 500, 1), null).invokeSuspend(Unit.INSTANCE);
        assertNull(activity.updateVersion);
        assertNull(activity.updateDialog);
    }
}
