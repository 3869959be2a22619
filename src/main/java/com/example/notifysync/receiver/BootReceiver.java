/*
 * On device boot, reschedules every enabled daily reminder from the current time and then starts
 * the main foreground service; any other broadcast action is ignored.
 */
package com.example.notifysync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.notifysync.service.MainForegroundService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.notify.util.NotifyUtils;

import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;

public final class BootReceiver extends BroadcastReceiver {
    public final String tag = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            Log.d(tag, "收到开机广播，启动前台服务");
            // Reminders are filtered to those with enabled set, and disabled ones are left
            // untouched.
            Iterable reminders = DailyReminderStore.load(context);
            Collection enabledReminders = new ArrayList();
            for (Object element : reminders) {
                DailyReminderItem reminder = (DailyReminderItem) element;
                if (reminder.enabled) {
                    enabledReminders.add(element);
                }
            }
            // 重新安排已启用的提醒
            for (DailyReminderItem item : (List<DailyReminderItem>) enabledReminders) {
                // Each reminder is cancelled before it is scheduled, so scheduling starts cleared
                // for that id and the next trigger is computed from now.
                NotifyUtils.cancelReminder(context, item.id);
                NotifyUtils.scheduleNextReminder(context, item, System.currentTimeMillis());
            }
            Intent serviceIntent = new Intent(context, MainForegroundService.class);
            // From API 26, startForegroundService is needed to start a service from the
            // background, and that service must then call startForeground promptly.
            context.startForegroundService(serviceIntent);
        }
    }
}
