/*
 * Click handler for a row's edit and delete buttons. Mode 0 passes the bound item to the adapter's
 * editAction, and any other mode passes it to deleteAction. onBindViewHolder creates a fresh
 * handler on each bind, so the item is the one shown at bind time.
 */
package app.reminder2;

import android.view.View;

import app.reminder.DailyReminderItem;

import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final ReminderAdapter adapter;
    public final DailyReminderItem item;

    public ItemClickListener(ReminderAdapter reminderAdapter, DailyReminderItem dailyReminderItem, int i) {
        this.mode = i;
        this.adapter = reminderAdapter;
        this.item = dailyReminderItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        // The mode values match those set in ReminderAdapter.onBindViewHolder: 0 for btnEdit and 1
        // for btnDelete.
        switch (this.mode) {
            case 0:
                ReminderAdapter reminderAdapter = this.adapter;
                Intrinsics.checkNotNullParameter(reminderAdapter, "this$0");
                DailyReminderItem item = this.item;
                reminderAdapter.editAction.invoke(item);
                return;
            default:
                ReminderAdapter reminderAdapter2 = this.adapter;
                Intrinsics.checkNotNullParameter(reminderAdapter2, "this$0");
                DailyReminderItem item2 = this.item;
                reminderAdapter2.deleteAction.invoke(item2);
                return;
        }
    }
}
