/*
 * Holds one reminder row and refreshes its countdown line. updateCountdown hides the line for a
 * disabled item. Otherwise it asks NotifyUtils for the next trigger time and shows the time
 * remaining as hours, minutes and seconds.
 */
package app.reminder2;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.databinding.ReminderItemBinding;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ReminderViewHolder extends RecyclerView.ViewHolder {
    public final ReminderAdapter adapter;
    public final ReminderItemBinding binding;

    public ReminderViewHolder(ReminderAdapter adapter, ReminderItemBinding binding) {
        super(binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }

    public final void updateCountdown(DailyReminderItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!item.enabled) {
            ReminderItemBinding reminderItemBinding = this.binding;
            reminderItemBinding.tvCountdown.setText("");
            // 8 is View.GONE, so a disabled row takes no space for the countdown; the enabled path
            // sets 0, View.VISIBLE, to show it again.
            reminderItemBinding.tvCountdown.setVisibility(8);
            return;
        }
        ReminderItemBinding reminderItemBinding2 = this.binding;
        reminderItemBinding2.tvCountdown.setVisibility(0);
        TextView textView = reminderItemBinding2.tvCountdown;
        long currentTimeMillis = System.currentTimeMillis();
        Long nextReminderTime = NotifyUtils.nextTriggerTime(item, currentTimeMillis);
        // The gap is floored to whole seconds and clamped at zero, so a trigger time already
        // passed shows 00:00:00. For example, 3,725,000 ms gives 3725 s, shown as 01:02:05. Hours
        // do not wrap at 24, and a null trigger time shows dashes.
        textView.setText("距离下次提醒：".concat(nextReminderTime != null ? String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(Math.max(0L, (nextReminderTime.longValue() - currentTimeMillis) / 1000) / 3600), Long.valueOf((Math.max(0L, (nextReminderTime.longValue() - currentTimeMillis) / 1000) % 3600) / 60), Long.valueOf(Math.max(0L, (nextReminderTime.longValue() - currentTimeMillis) / 1000) % 60)}, 3)) : "--:--:--"));
    }
}
