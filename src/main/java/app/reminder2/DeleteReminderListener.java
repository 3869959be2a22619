/*
 * Deletes one daily reminder once the user confirms the dialog. onClick reloads the stored list
 * and writes it back without the entries whose id matches the item. It then cancels that id's
 * reminder and its posted notification, re-schedules every reminder still enabled from the current
 * time, and asks the activity to reload its list.
 */
package app.reminder2;

import android.app.NotificationManager;
import android.content.DialogInterface;

import com.example.notifysync.ui.DailyReminderActivity;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class DeleteReminderListener implements DialogInterface.OnClickListener {
    public final DailyReminderActivity activity;
    public final DailyReminderItem item;

    public DeleteReminderListener(DailyReminderActivity activity, DailyReminderItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        DailyReminderActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        DailyReminderItem item = this.item;
        Intrinsics.checkNotNullParameter(item, "$item");
        // Matching is by id, so every stored entry with that id is removed. An id that is absent
        // from the store leaves the list unchanged, but the list is still saved.
        String id = item.id;
        ArrayList<DailyReminderItem> remaining = new ArrayList<>();
        for (Object o : DailyReminderStore.load(activity)) {
            DailyReminderItem candidate = (DailyReminderItem) o;
            if (!candidate.id.equals(id)) {
                remaining.add(candidate);
            }
        }
        DailyReminderStore.save(activity, remaining);
        NotifyUtils.cancelReminder(activity, id);
        // The notification id is folded into the range 4000..4999. For a hashCode of -12345,
        // -12345 % 1000 is -345, abs gives 345, and adding 4000 gives 4345. Math.abs runs after
        // the remainder, so it only ever sees values between -999 and 999.
        activity.getSystemService(NotificationManager.class).cancel(Math.abs(id.hashCode() % 1000) + 4000);
        // Reschedule every reminder that is still enabled
        ArrayList<DailyReminderItem> enabledItems = new ArrayList<>();
        for (Object o : DailyReminderStore.load(activity)) {
            DailyReminderItem candidate = (DailyReminderItem) o;
            if (candidate.enabled) {
                enabledItems.add(candidate);
            }
        }
        for (DailyReminderItem enabledItem : enabledItems) {
            NotifyUtils.cancelReminder(activity, enabledItem.id);
            NotifyUtils.scheduleNextReminder(activity, enabledItem, System.currentTimeMillis());
        }
        activity.reloadReminders();
    }
}
