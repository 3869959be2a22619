/*
 * Shows the stored daily reminders in a RecyclerView and opens an add/edit dialog whose time
 * fields and save button are driven by helper listener classes. reloadReminders is the only path
 * that refills the adapter from DailyReminderStore. While the activity is resumed, the adapter's
 * refresh task ticks on the adapter's handler. onResume starts it and onPause removes it, so no
 * countdown work runs when the screen is not in front.
 */
package com.example.notifysync.ui;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.ui.widget.EmptyStateView;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;
import app.reminder2.ItemActionLambda;
import app.reminder2.ReminderAdapter;
import app.reminder2.ReminderClickListener;
import app.reminder2.ReminderDialogShowListener;

import kotlin.jvm.internal.Ref;

import java.util.List;

/**
 * Daily reminders: the stored list with a countdown per enabled item, and the add/edit dialog.
 * Saving, deleting and the enable switch are handled by the app.reminder2 listeners, which call
 * reloadReminders afterwards.
 */
public final class DailyReminderActivity extends ComponentActivity {
    public ReminderAdapter adapter;
    public RecyclerView recyclerReminders;
    public EmptyStateView emptyReminders;

    /**
     * Creates the channel DailyReminderReceiver posts to. Creating it again only updates its name.
     */
    public static void createReminderChannel(Context context) {
        // This id must match the channel id used when posting, or those notifications are not
        // shown on Android 8 and later. IMPORTANCE_HIGH lets them appear as heads-up
        // notifications.
        NotificationChannel channel = new NotificationChannel("daily_cycle_reminder", "每日周期提醒",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("每日时间范围内按周期发出的提醒");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_reminder);
        // Reminders can only be set up here, so the channel exists before the first alarm fires.
        createReminderChannel(this);
        findViewById(R.id.btn_reminder_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_reminder_add).setOnClickListener(v -> showEditDialog(null));
        emptyReminders = findViewById(R.id.empty_reminders);
        recyclerReminders = findViewById(R.id.rv_reminders);
        recyclerReminders.setLayoutManager(new LinearLayoutManager(this));
        // The two row actions are ItemActionLambda with 0 and with 1, and both hold a reference to
        // this activity.
        adapter = new ReminderAdapter(new ItemActionLambda(this, 0), new ItemActionLambda(this, 1));
        recyclerReminders.setAdapter(adapter);
        reloadReminders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ticker re-posts itself every second while the screen is in front.
        adapter.handler.removeCallbacks(adapter.refreshTask);
        // Removing first keeps a single ticker even when the task is already queued, since every
        // run posts one more copy of itself.
        adapter.handler.post(adapter.refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the task that posts itself again would keep refreshing the list after the
        // screen leaves the foreground.
        adapter.handler.removeCallbacks(adapter.refreshTask);
    }

    /**
     * Reads the store again and redraws the whole list.
     */
    public final void reloadReminders() {
        List<DailyReminderItem> reminders = DailyReminderStore.load(this);
        // Clear then addAll replaces the contents of the adapter's own list in place.
        // notifyDataSetChanged then redraws every row, because no per-item difference is computed.
        adapter.items.clear();
        adapter.items.addAll(reminders);
        adapter.notifyDataSetChanged();
        boolean empty = reminders.isEmpty();
        recyclerReminders.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyReminders.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            emptyReminders.setContent("暂无每日周期提醒", "点击右上角“添加”，在每天的时间范围内按周期提醒");
        }
    }

    /**
     * Add (item null) or edit dialog. The save button is wired on show, so a failed check keeps
     * the dialog open.
     */
    public final void showEditDialog(DailyReminderItem item) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_reminder_edit, null);
        EditText titleInput = view.findViewById(R.id.et_reminder_title);
        EditText intervalInput = view.findViewById(R.id.et_reminder_interval);
        TextView startText = view.findViewById(R.id.tv_reminder_start);
        TextView endText = view.findViewById(R.id.tv_reminder_end);
        // The minutes live in IntRef boxes, and the same boxes are handed to both click listeners
        // and to the show listener. All of them therefore share one value instead of copies taken
        // now.
        Ref.IntRef startTime = new Ref.IntRef();
        Ref.IntRef endTime = new Ref.IntRef();
        if (item != null) {
            titleInput.setText(item.title);
            intervalInput.setText(String.valueOf(item.intervalMinutes));
            startTime.element = item.startMinute;
            endTime.element = item.endMinute;
        } else {
            intervalInput.setText("60");
            // The defaults count minutes since midnight: 9 * 60 = 540 is 09:00 and 18 * 60 = 1080
            // is 18:00, with a 60-minute interval.
            startTime.element = 9 * 60;
            endTime.element = 18 * 60;
        }
        startText.setText(NotifyUtils.formatMinutes(startTime.element));
        endText.setText(NotifyUtils.formatMinutes(endTime.element));
        startText.setOnClickListener(new ReminderClickListener(this, startTime, startText, 0));
        endText.setOnClickListener(new ReminderClickListener(this, endTime, endText, 1));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(item == null ? "添加每日周期提醒" : "编辑每日周期提醒")
                .setView(view)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(new ReminderDialogShowListener(endTime, startTime, dialog, titleInput, intervalInput, this, item));
        dialog.show();
    }
}
