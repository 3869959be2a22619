/*
 * Handles a row's enabled switch. It flips the enabled flag of the matching stored reminder and
 * cancels that reminder if it was switched off. It then re-schedules every enabled reminder from
 * now. Finally it updates the adapter's in-memory item and the row's countdown, so the row matches
 * the store without a reload.
 */
package app.reminder2;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ReminderSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ReminderViewHolder holder;
    public final DailyReminderItem item;
    public final ReminderAdapter adapter;

    public ReminderSwitchListener(ReminderViewHolder reminderViewHolder, DailyReminderItem dailyReminderItem, ReminderAdapter reminderAdapter) {
        this.holder = reminderViewHolder;
        this.item = dailyReminderItem;
        this.adapter = reminderAdapter;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ReminderViewHolder reminderViewHolder = this.holder;
        DailyReminderItem dailyReminderItem = this.item;
        ReminderAdapter reminderAdapter = this.adapter;
        Intrinsics.checkNotNullParameter(reminderAdapter, "this$1");
        Context context = reminderViewHolder.binding.root.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        String id = dailyReminderItem.id;
        List list = CollectionsKt.toMutableList(DailyReminderStore.load(context));
        Iterator iterator = list.iterator();
        // Linear search for the first stored entry with the same id; i ends as that entry's index,
        // or -1 when none matches.
        int i = 0;
        while (true) {
            if (!iterator.hasNext()) {
                i = -1;
                break;
            } else if (((DailyReminderItem) iterator.next()).id.equals(id)) {
                break;
            } else {
                i++;
            }
        }
        // A reminder missing from the store is not re-added, but the scheduling and row updates
        // below still run.
        if (i >= 0) {
            list.set(i, DailyReminderItem.copy((DailyReminderItem) list.get(i), null, isChecked, 31));
            DailyReminderStore.save(context, list);
        }
        Context context2 = reminderViewHolder.binding.root.getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        // Only a switch-off needs an explicit cancel: the loop below covers enabled reminders only
        // and would never touch this one.
        if (!isChecked) NotifyUtils.cancelReminder(context2, id);
        // Reschedule every enabled reminder
        ArrayList<DailyReminderItem> enabledItems = new ArrayList<>();
        for (Object o : DailyReminderStore.load(context2)) {
            DailyReminderItem candidate = (DailyReminderItem) o;
            if (candidate.enabled) {
                enabledItems.add(candidate);
            }
        }
        // Each enabled reminder is cancelled before it is scheduled, so its next trigger is worked
        // out afresh from the current time.
        for (DailyReminderItem enabledItem : enabledItems) {
            NotifyUtils.cancelReminder(context2, enabledItem.id);
            NotifyUtils.scheduleNextReminder(context2, enabledItem, System.currentTimeMillis());
        }
        // The updated copy is built from the item captured at bind time, not from the stored
        // entry.
        DailyReminderItem updatedItem = DailyReminderItem.copy(dailyReminderItem, null, isChecked, 31);
        int position = reminderViewHolder.getAdapterPosition();
        // NO_POSITION means the row is no longer bound to a position. The size check guards
        // against a list that has shrunk since the bind.
        if (position != RecyclerView.NO_POSITION) {
            ArrayList items = reminderAdapter.items;
            if (position < items.size()) {
                items.set(position, updatedItem);
            }
        }
        reminderViewHolder.updateCountdown(updatedItem);
    }
}
