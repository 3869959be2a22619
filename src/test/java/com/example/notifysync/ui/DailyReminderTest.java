/*
 * Drives the daily reminder feature end to end under Robolectric: the entry path from the main
 * screen, the add and edit dialog with its checks, the list rows with their switch, delete and
 * countdown, the alarms and notifications, boot rescheduling and the storage rules. Each UI test
 * opens DailyReminderActivity, works its dialogs through the helpers, and then checks three things
 * that must agree: DailyReminderStore's saved list, the visible rows, and the alarms held by the
 * shadow AlarmManager. Most helpers end with idle() because clicks and dialog callbacks are posted
 * to the paused main looper and only run when it is drained.
 */
package com.example.notifysync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.service.MainForegroundService;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {
    /**
     * Shared by every test as the context for the store, the system services and broadcasts, so
     * data saved here is what the activity reads when it opens.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper; without it, posted clicks, list updates and
     * dialog results would not have happened yet when the asserts run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates, starts and resumes the activity, then drains the looper so the first load of the
     * stored reminders is already bound to the list.
     */
    private DailyReminderActivity open() {
        DailyReminderActivity activity = Robolectric.buildActivity(DailyReminderActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Reads the alarms that are still set; a cancelled alarm drops out of this list, which is how
     * the tests check cancelling.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Reads the reminder id from the intent wrapped in the alarm's PendingIntent; the tests use it
     * to tell which reminder an alarm belongs to.
     */
    private static String alarmId(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("extra_reminder_id");
    }

    /**
     * Gives the notification id the tests use to post or look up a reminder's notification: the
     * hash remainder has its sign removed, so results lie in 4000 to 4999. For id "a" the hash
     * code is 97, so the id is 97 + 4000 = 4097.
     */
    private static int notificationId(String id) {
        return Math.abs(id.hashCode() % 1000) + 4000;
    }

    /** Picks a time in the picker opened by tapping the label. */
    private static void pick(AlertDialog dialog, int labelId, int hour, int minute) {
        dialog.findViewById(labelId).performClick();
        // The picker is the newest dialog shown, so this must be read right after the label click
        // and before any other dialog opens.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only sets the text fields; the times are set separately with pick.
     */
    private static void fill(AlertDialog dialog, String title, String interval) {
        ((EditText) dialog.findViewById(R.id.et_reminder_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.et_reminder_interval)).setText(interval);
    }

    /**
     * Presses the dialog's positive button, which runs the checks and either saves or leaves the
     * dialog open with an error.
     */
    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the newest alert dialog, which is the add dialog only because nothing else was
     * opened after the button click.
     */
    private static AlertDialog addDialog(DailyReminderActivity activity) {
        activity.findViewById(R.id.btn_reminder_add).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A row exists only if the RecyclerView has bound and laid out that position; the assert turns
     * a missing row into a clear failure message.
     */
    private static View row(DailyReminderActivity activity, int position) {
        RecyclerView.ViewHolder holder = activity.recyclerReminders.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Puts the id and title first for readability, then passes the values in the constructor's
     * order: start, end, interval, id, title, enabled.
     */
    private static DailyReminderItem item(String id, String title, int start, int end, int interval, boolean on) {
        return new DailyReminderItem(start, end, interval, id, title, on);
    }

    @Test
    public void toolsEntryOpensToolPageWhoseEntryOpensDailyReminders() {
        // Only checks the intents that are started; the started activities are built by hand from
        // those intents rather than launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_open_tools).performClick();
        Intent tools = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolEntryActivity.class.getName(), tools.getComponent().getClassName());
        ToolEntryActivity toolPage = Robolectric.buildActivity(ToolEntryActivity.class, tools).setup().get();
        toolPage.findViewById(R.id.entry_daily_reminder).performClick();
        Intent reminders = shadowOf(toolPage).getNextStartedActivity();
        assertEquals(DailyReminderActivity.class.getName(), reminders.getComponent().getClassName());
    }

    @Test
    public void addReminderThroughDialogSavesListsAndSetsAlarm() {
        DailyReminderActivity activity = open();
        AlertDialog dialog = addDialog(activity);
        // The spaces around the title check that it is trimmed before it is saved.
        fill(dialog, "  喝水 ", "30");
        pick(dialog, R.id.tv_reminder_start, 8, 0);
        pick(dialog, R.id.tv_reminder_end, 20, 30);
        save(dialog);

        assertFalse(dialog.isShowing());
        List<DailyReminderItem> stored = DailyReminderStore.load(activity);
        assertEquals(1, stored.size());
        DailyReminderItem saved = stored.get(0);
        // Start and end are kept as minutes after midnight: 08:00 gives 8 × 60 = 480 and 20:30
        // gives 20 × 60 + 30 = 1230. A new reminder starts enabled.
        assertEquals(Arrays.asList("喝水", 480, 1230, 30, true),
                Arrays.asList(saved.title, saved.startMinute, saved.endMinute, saved.intervalMinutes, saved.enabled));
        assertEquals(View.GONE, activity.emptyReminders.getVisibility());
        assertEquals("喝水", text(row(activity, 0), R.id.tvTitle));
        assertEquals("范围：08:00 - 20:30", text(row(activity, 0), R.id.tvRange));

        assertEquals(1, alarms().size());
        assertEquals(saved.id, alarmId(alarms().get(0)));
        // The alarm time must equal NotifyUtils' own next time for the saved item, so the dialog
        // schedules through the same calculation.
        assertEquals(NotifyUtils.nextTriggerTime(saved, System.currentTimeMillis()),
                Long.valueOf(alarms().get(0).triggerAtTime));
    }

    @Test
    public void addDialogRefusesBlankTitleBadRangeBadIntervalAndAnEleventhReminder() {
        DailyReminderActivity activity = open();
        AlertDialog dialog = addDialog(activity);
        EditText title = dialog.findViewById(R.id.et_reminder_title);
        EditText interval = dialog.findViewById(R.id.et_reminder_interval);

        // A title of only spaces counts as blank and is flagged on the field itself, not with a
        // toast.
        fill(dialog, "   ", "60");
        save(dialog);
        assertEquals("标题不能为空", String.valueOf(title.getError()));

        // From here on the title is valid, so each save fails only on the check under test.
        fill(dialog, "站立", "60");
        pick(dialog, R.id.tv_reminder_end, 9, 0); // equal to the default start 09:00
        save(dialog);
        assertEquals("结束时间必须大于起始时间", ShadowToast.getTextOfLatestToast());

        pick(dialog, R.id.tv_reminder_end, 18, 0);
        // Zero, a negative number and text that is not a number must all show the same field
        // error.
        for (String bad : new String[] {"0", "-5", "abc"}) {
            fill(dialog, "站立", bad);
            save(dialog);
            assertEquals(bad, "提醒周期需大于 0", String.valueOf(interval.getError()));
        }
        assertTrue(dialog.isShowing());
        assertTrue(DailyReminderStore.load(activity).isEmpty());

        // Ten disabled items are written straight to the store to reach the limit without setting
        // any alarms.
        List<DailyReminderItem> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ten.add(item("id" + i, "r" + i, 60, 120, 10, false));
        }
        // Saved while the dialog is still open, so the limit is checked against the store at save
        // time and not when the dialog was opened.
        DailyReminderStore.save(activity, ten);
        fill(dialog, "站立", "60");
        save(dialog);
        assertEquals("每日周期提醒最多只能保存 10 条", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither the refused save nor the earlier failed saves may change the stored list or set
        // an alarm.
        assertEquals(ten, DailyReminderStore.load(activity));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void editDeleteAndSwitchUpdateStoreRowsAlarmsAndCountdownTicks() throws Exception {
        // A window of 0 to 1439, the whole day, with a 1 minute interval, so the reminder is
        // always due soon and its countdown is shown.
        DailyReminderStore.save(app, List.of(item("a", "喝水", 0, 1439, 1, true)));
        DailyReminderActivity activity = open();
        View countdown = row(activity, 0).findViewById(R.id.tvCountdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        String before = text(row(activity, 0), R.id.tvCountdown);
        assertTrue(before, before.startsWith("距离下次提醒："));
        // idleFor moves only the looper's clock, so the real sleep also lets a second of wall time
        // pass before the next tick redraws the row and the text can differ.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, text(row(activity, 0), R.id.tvCountdown));

        // Edit keeps id and enabled state.
        row(activity, 0).findViewById(R.id.btnEdit).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("喝水", ((EditText) edit.findViewById(R.id.et_reminder_title)).getText().toString());
        // Only the title and interval change; the stored result shows the id and the time window
        // are kept.
        fill(edit, "喝茶", "45");
        save(edit);
        assertEquals(List.of(item("a", "喝茶", 0, 1439, 45, true)), DailyReminderStore.load(app));
        assertEquals("喝茶", text(row(activity, 0), R.id.tvTitle));
        // Still one alarm after the edit, so saving replaces the reminder's alarm instead of
        // adding a second one.
        assertEquals(1, alarms().size());

        // Disabling stores the flag, hides the countdown and cancels the alarm; enabling shows it and sets the alarm anew.
        row(activity, 0).findViewById(R.id.switchEnabled).performClick();
        idle();
        assertFalse(DailyReminderStore.load(app).get(0).enabled);
        assertTrue(alarms().isEmpty());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tvCountdown).getVisibility());
        // An edit right after switching off keeps the reminder off.
        row(activity, 0).findViewById(R.id.btnEdit).performClick();
        idle();
        edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog must take the current off state, not the state the row had when the list
        // was first loaded.
        fill(edit, "喝茶", "50");
        save(edit);
        assertEquals(List.of(item("a", "喝茶", 0, 1439, 50, false)), DailyReminderStore.load(app));
        assertTrue(alarms().isEmpty());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tvCountdown).getVisibility());
        row(activity, 0).findViewById(R.id.switchEnabled).performClick();
        idle();
        assertTrue(DailyReminderStore.load(app).get(0).enabled);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tvCountdown).getVisibility());
        assertEquals(1, alarms().size());

        // Delete waits for confirmation, then cancels alarm and notification.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification is posted under the reminder's id by hand so the test can see that
        // deleting it also cancels it.
        nm.notify(notificationId("a"), new Notification.Builder(app, "daily_cycle_reminder").build());
        row(activity, 0).findViewById(R.id.btnDelete).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Still stored after the first click: the delete happens only when the confirm dialog's
        // positive button is pressed.
        assertEquals(1, DailyReminderStore.load(app).size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(DailyReminderStore.load(app).isEmpty());
        assertTrue(alarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(notificationId("a")));
        assertEquals(View.VISIBLE, activity.emptyReminders.getVisibility());
    }

    @Test
    public void alarmPostsReminderAndSchedulesNextButOnlyCancelsForDisabledOrDeleted() {
        open(); // the reminders are set up on this page, which creates the channel
        DailyReminderItem on = item("on", "喝水", 0, 1439, 30, true);
        DailyReminderItem off = item("off", "站立", 0, 1439, 30, false);
        DailyReminderStore.save(app, List.of(on, off));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Alarms are set for an enabled item, a disabled one and one that is not in the store at
        // all.
        for (DailyReminderItem it : List.of(on, off, item("gone", "x", 0, 1439, 30, true))) {
            NotifyUtils.scheduleNextReminder(app, it, System.currentTimeMillis());
        }
        // A notification is posted for the reminder that is not stored, so the test can see that
        // its alarm cancels it.
        nm.notify(notificationId("gone"), new Notification.Builder(app, "daily_cycle_reminder").build());
        ShadowAlarmManager alarmShadow = shadowOf(app.getSystemService(AlarmManager.class));
        // The list is copied because firing an alarm can add or remove alarms while the loop runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms())) {
            alarmShadow.fireAlarm(alarm);
            idle();
        }

        // Only the enabled, stored reminder posts a notification, on the high importance channel,
        // and tapping it opens the reminder page with its id.
        Notification posted = shadowOf(nm).getNotification(notificationId("on"));
        assertNotNull(posted);
        assertEquals("daily_cycle_reminder", posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("daily_cycle_reminder").getImportance());
        assertEquals("喝水", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DailyReminderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("on", tap.getStringExtra("extra_reminder_id"));
        assertNull(shadowOf(nm).getNotification(notificationId("off")));
        assertNull(shadowOf(nm).getNotification(notificationId("gone")));
        // One alarm is left: the enabled reminder is set again for a later time, and the other two
        // set no new alarm.
        assertEquals(1, alarms().size());
        assertEquals("on", alarmId(alarms().get(0)));
        assertTrue(alarms().get(0).triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void bootReschedulesEnabledRemindersAndStartsForegroundService() {
        DailyReminderStore.save(app, List.of(item("a", "喝水", 0, 1439, 30, true),
                item("b", "站立", 0, 1439, 30, false), item("c", "午休", 720, 780, 60, true)));
        // Sent to the app's own receivers; after the looper is drained, only the enabled reminders
        // a and c have alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            ids.add(alarmId(alarm));
        }
        // The alarms come back in no fixed order, so the ids are sorted before they are compared.
        ids.sort(null);
        assertEquals(List.of("a", "c"), ids);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void nextTriggerTimeAlignsToWindowAndInterval() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = LocalDate.of(2024, 6, 5);
        // Gives the epoch time of a minute of the day, d days after the base day, in the system
        // time zone, so the checks hold in any zone.
        BiFunction<Integer, Integer, Long> t = (d, minute) ->
                day.plusDays(d).atStartOfDay(zone).plusMinutes(minute).toInstant().toEpochMilli();
        DailyReminderItem r = item("n", "t", 540, 600, 15, true); // 09:00-10:00 every 15 min
        assertEquals("before window", t.apply(0, 540), NotifyUtils.nextTriggerTime(r, t.apply(0, 480)));
        assertEquals("on an interval", t.apply(0, 555), NotifyUtils.nextTriggerTime(r, t.apply(0, 555)));
        // With a 9:00 to 10:00 window and a 15 minute interval, 547 is 7 minutes into the window;
        // that rounds up to the next step at 15, so the result is 540 + 15 = 555.
        assertEquals("rounded up", t.apply(0, 555), NotifyUtils.nextTriggerTime(r, t.apply(0, 547)));
        // The window end counts as inside the window, so 600 fires the same day.
        assertEquals("window end", t.apply(0, 600), NotifyUtils.nextTriggerTime(r, t.apply(0, 600)));
        assertEquals("past end", t.apply(1, 540), NotifyUtils.nextTriggerTime(r, t.apply(0, 601)));
        DailyReminderItem odd = item("n", "t", 540, 600, 25, true); // 09:51 rounds to 10:15, past end
        // With a 25 minute interval, 591 is 51 minutes in and rounds up to 75, giving 615. That is
        // past the end at 600, so the result is 540 on the next day.
        assertEquals("rounded past end", t.apply(1, 540), NotifyUtils.nextTriggerTime(odd, t.apply(0, 591)));
        // A zero interval, or an end that is not after the start, gives no time at all; a window
        // that would cross midnight counts as invalid.
        assertNull("interval 0", NotifyUtils.nextTriggerTime(item("n", "t", 540, 600, 0, true), t.apply(0, 480)));
        assertNull("end = start", NotifyUtils.nextTriggerTime(item("n", "t", 540, 540, 15, true), t.apply(0, 480)));
        assertNull("end < start", NotifyUtils.nextTriggerTime(item("n", "t", 1380, 60, 15, true), t.apply(0, 480)));
    }

    @Test
    public void storeLoadDropsInvalidItemsAndUnreadableLists() {
        DailyReminderItem good = item("ok", "好", 0, 1439, 5, false);
        // Each bad item breaks one rule: a blank title, a start below 0, a start above 1439, an
        // end above 1439, an end equal to the start, an end before the start, or a zero interval.
        DailyReminderStore.save(app, List.of(good, item("1", " ", 60, 120, 5, true),
                item("2", "t", -1, 120, 5, true), item("3", "t", 1440, 1441, 5, true),
                item("4", "t", 60, 1440, 5, true), item("5", "t", 120, 120, 5, true),
                item("6", "t", 120, 60, 5, true), item("7", "t", 60, 120, 0, true)));
        assertEquals(List.of(good), DailyReminderStore.load(app));
        SharedPreferences prefs = app.getSharedPreferences("notifysync", 0);
        // A saved value that is not valid JSON makes load return an empty list instead of failing,
        // and so does a missing key.
        prefs.edit().putString("daily_reminder_list", "{not json").commit();
        assertTrue(DailyReminderStore.load(app).isEmpty());
        prefs.edit().remove("daily_reminder_list").commit();
        assertTrue(DailyReminderStore.load(app).isEmpty());
    }
}
