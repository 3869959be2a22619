/*
 * Checks the log tab of MainActivity against real rows written through DeviceRepository. Each of
 * the three buttons, local, remote and connection, must show only its own kind of entry, newest
 * first, with its own empty text and subtitle. Only the shown kind's LiveData may have an
 * observer. Clearing deletes only that kind, and tapping a row opens a detail dialog. Stored rows
 * reach the list asynchronously, so the tests wait with TestSupport.waitFor instead of asserting
 * right away.
 */
package com.example.notifysync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.TestSupport;
import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.ui.widget.EmptyStateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The log tab of MainActivity over DeviceRepository's Room table. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLogTest {
    private MainActivity activity;
    private DeviceRepository repo;

    @Before
    public void startOnLogTab() {
        // Every test starts on the log tab with an empty table, and uses the activity's own
        // repository so the inserted rows reach the list it shows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        repo = activity.repository;
        activity.findViewById(R.id.tv_tab_log).performClick();
    }

    private static NotificationEntity row(String device, String pkg, String title, long time, String type, boolean remote) {
        // Remote rows get a fixed device name and local rows an empty one; the text is "text "
        // followed by the title, which lets the detail test check it.
        return new NotificationEntity(0, device, remote ? "Pixel 8" : "", pkg, title, "text " + title, time, type, 0, false, remote, 0);
    }

    private void insertOneOfEach() {
        // One row of each kind: a local notification, a remote notification and a remote
        // connection entry, at times 1000, 2000 and 3000.
        repo.insertNotification(row("me", "com.mail", "local", 1000, NotificationEntity.LOG_TYPE_NOTIFICATION, false));
        repo.insertNotification(row("d2", "com.chat", "remote", 2000, NotificationEntity.LOG_TYPE_NOTIFICATION, true));
        repo.insertNotification(row("d2", "mqtt", "connected", 3000, NotificationEntity.LOG_TYPE_CONNECTION, true));
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items directly, so this shows what is bound even before the list has
        // laid out its rows.
        for (Object o : activity.notificationAdapter.items) {
            titles.add(((NotificationEntity) o).getTitle());
        }
        return titles;
    }

    private void showTab(int buttonId, int expectedRows) throws Exception {
        activity.findViewById(buttonId).performClick();
        // Waits, with a 5000 limit, until the adapter holds exactly the expected number of rows,
        // since the query result reaches the list later than the click.
        TestSupport.waitFor(expectedRows + " rows", 5000, () -> activity.notificationAdapter.items.size() == expectedRows);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabShowsItsOwnRowsNewestFirstOrItsEmptyTexts() throws Exception {
        int[] buttons = {R.id.btn_log_remote, R.id.btn_log_connection, R.id.btn_log_local};
        String[] empty = {"暂无其他手机日志", "暂无连接日志", "暂无本机日志"};
        String[] subtitles = {"其他手机同步过来的通知记录。", "MQTT 连接状态变化记录。", "本机收到并记录的通知。"};
        for (int i = 0; i < buttons.length; i++) {
            // Every kind is empty here, so each button must show its empty view with its own text,
            // show its own subtitle and hide the list.
            showTab(buttons[i], 0);
            assertEquals(empty[i], ((EmptyStateView) activity.findViewById(R.id.empty_notifications)).titleView.getText().toString());
            assertEquals(subtitles[i], text(R.id.tv_log_subtitle));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_notifications).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.rv_notifications).getVisibility());
        }
        insertOneOfEach();
        // Inserted after the older local row but with a later time, so the expected order shows
        // that rows are sorted by time and not by when they were inserted.
        repo.insertNotification(row("me", "com.mail", "local newer", 1500, NotificationEntity.LOG_TYPE_NOTIFICATION, false));
        // The local tab is the last one opened by the loop above, so its rows are the ones shown.
        TestSupport.waitFor("local rows", 5000, () -> shownTitles().equals(List.of("local newer", "local")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_notifications).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_notifications).getVisibility());

        showTab(R.id.btn_log_remote, 1);
        assertEquals(List.of("remote"), shownTitles());
        LiveData<?>[] sources = {repo.getLocalNotifications(), repo.getRemoteNotifications(), repo.getConnectionLogs()};
        // After the switch to remote, only the remote source is observed. This shows the old tab's
        // observer is removed rather than left to overwrite the list.
        assertEquals(List.of(false, true, false), List.of(sources[0].hasObservers(), sources[1].hasObservers(), sources[2].hasObservers()));
        showTab(R.id.btn_log_connection, 1);
        assertEquals(List.of("connected"), shownTitles());
        assertEquals(List.of(false, false, true), List.of(sources[0].hasObservers(), sources[1].hasObservers(), sources[2].hasObservers()));
    }

    @Test
    public void clearDeletesOnlyTheShownTabsKind() throws Exception {
        insertOneOfEach();
        LiveData<List<NotificationEntity>> remote = repo.getRemoteNotifications();
        // An observer that does nothing keeps the remote LiveData active, so the test can read
        // getValue while the tab is showing other kinds.
        remote.observeForever(list -> { });
        showTab(R.id.btn_log_remote, 1);
        TestSupport.waitFor("remote row stored", 5000, () -> remote.getValue() != null && remote.getValue().size() == 1);

        activity.findViewById(R.id.btn_clear_notifications).performClick();
        // The adapter is empty right after the click, before the delete in the database has
        // finished; the stored rows are checked afterwards by waiting.
        assertEquals(0, activity.notificationAdapter.items.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_notifications).getVisibility());
        TestSupport.waitFor("remote rows deleted", 5000, () -> remote.getValue().isEmpty());

        // The local and connection rows must survive the clear of the remote kind.
        showTab(R.id.btn_log_local, 1);
        showTab(R.id.btn_log_connection, 1);
    }

    @Test
    public void tappingAnEntryOpensItsDetail() throws Exception {
        // The title is empty, so the text becomes "text " with a space at the end, as the expected
        // message shows.
        repo.insertNotification(row("d2", "com.chat", "", 1700000000000L, NotificationEntity.LOG_TYPE_NOTIFICATION, true));
        showTab(R.id.btn_log_remote, 1);
        RecyclerView list = activity.findViewById(R.id.rv_notifications);
        // The list is measured and laid out by hand because view holders exist only after a layout
        // pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pixel 8 · com.chat", ((TextView) item.findViewById(R.id.tv_notification_source)).getText().toString());

        item.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("通知详情", shadowOf(dialog).getTitle().toString());
        // The time is formatted with the same pattern and the default locale, so the expected text
        // matches in any time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(1700000000000L));
        assertEquals("来源：Pixel 8\n\n标题：com.chat\n\n详情：text \n\n时间：" + time,
                shadowOf(dialog).getMessage().toString());
    }
}
