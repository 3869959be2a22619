/*
 * Handles the reminder alarm broadcast by looking up the reminder named by the id extra in the
 * stored list. An enabled reminder gets a high-priority notification that opens
 * DailyReminderActivity, and its next occurrence is scheduled. A reminder that is gone or disabled
 * has its schedule cancelled. Broadcasts with another action or no id are ignored.
 */
package com.example.notifysync.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.notifysync.R;
import com.example.notifysync.ui.DailyReminderActivity;

import java.util.Iterator;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

import app.notify.util.NotifyUtils;

import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;


public final class DailyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "com.example.notifysync.action.DAILY_REMINDER_TRIGGER")) {
            return;
        }
        String reminderId = intent.getStringExtra("extra_reminder_id");
        if (reminderId == null) {
            return;
        }
        Iterable reminders = DailyReminderStore.load(context);
        // A linear search keeps the first stored reminder whose id equals the extra; found stays
        // null when none matches.
        Object found = null;
        Iterator iterator = reminders.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Object next = iterator.next();
                if (((DailyReminderItem) next).id.equals(reminderId)) {
                    found = next;
                    break;
                }
            } else {
                break;
            }
        }
        DailyReminderItem item = (DailyReminderItem) found;
        if (item == null) {
            NotifyUtils.cancelReminder(context, reminderId);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // A deleted reminder also has its posted notification removed, using the same id
            // formula as notify below.
            manager.cancel(Math.abs(reminderId.hashCode() % 1000) + 4000);
        } else if (!item.enabled) {
            // A disabled reminder only has its schedule cancelled, and a notification already
            // shown stays.
            NotifyUtils.cancelReminder(context, reminderId);
        } else {
            Intent fullscreenIntent = new Intent(context, DailyReminderActivity.class);
            fullscreenIntent.putExtra("extra_reminder_id", item.id);
            fullscreenIntent.putExtra("extra_reminder_title", item.title);
            // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
            // clears activities above an existing instance.
            fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the id's hash, so each reminder gets its own PendingIntent
            // unless hashes collide, and UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, item.id.hashCode(), fullscreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String shortText = NotifyUtils.formatTimeRange(item) + " | 每" + item.intervalMinutes + "分钟";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "daily_cycle_reminder");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(item.title);
            builder.setContentText(shortText);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(shortText);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // 通知 ID 由提醒 ID 散列到 4000 起的区间
            manager.notify(Math.abs(item.id.hashCode() % 1000) + 4000, notification);
            // The base time is one second past now, so the next occurrence is computed from a
            // moment after this trigger.
            NotifyUtils.scheduleNextReminder(context, item, System.currentTimeMillis() + 1000);
        }
    }
}
