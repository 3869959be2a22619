/*
 * RecyclerView adapter for the daily reminder list, showing the entries of its items list.
 * onCreateViewHolder inflates a row and checks that every child view exists. onBindViewHolder
 * fills the row, wires the enabled switch to ReminderSwitchListener, and wires the two buttons to
 * ItemClickListener, which forwards to the edit and delete actions passed in. A bind with a
 * non-empty payload only refreshes the countdown text, so a partial update does not rewire the
 * listeners.
 */
package app.reminder2;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.databinding.ReminderItemBinding;
import com.example.notifysync.util.RefreshRunnable;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ReminderAdapter extends RecyclerView.Adapter {
    /**
     * Both actions are supplied by the caller and invoked by ItemClickListener: edit for mode 0,
     * delete otherwise.
     */
    public final ItemActionLambda editAction;
    public final ItemActionLambda deleteAction;
    /**
     * Raw list of DailyReminderItem indexed by adapter position. ReminderSwitchListener writes
     * updated items back into it by position.
     */
    public final ArrayList items;
    public final Handler handler;
    public final RefreshRunnable refreshTask;

    public ReminderAdapter(ItemActionLambda itemActionLambda, ItemActionLambda itemActionLambda2) {
        this.editAction = itemActionLambda;
        this.deleteAction = itemActionLambda2;
        this.items = new ArrayList();
        this.handler = new Handler(Looper.getMainLooper());
        this.refreshTask = new RefreshRunnable(this);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ReminderViewHolder reminderViewHolder = (ReminderViewHolder) viewHolder;
        DailyReminderItem item = (DailyReminderItem) this.items.get(i);
        Intrinsics.checkNotNullParameter(item, "item");
        ReminderItemBinding reminderItemBinding = reminderViewHolder.binding;
        reminderItemBinding.tvTitle.setText(item.title);
        reminderItemBinding.tvRange.setText("范围：" + NotifyUtils.formatTimeRange(item));
        reminderItemBinding.tvInterval.setText("周期：" + ("每" + item.intervalMinutes + "分钟"));
        Switch enabledSwitch = reminderItemBinding.switchEnabled;
        // The listener is removed before setChecked because a recycled row still carries the
        // listener of its previous item. Without this, restoring the switch state would fire that
        // old listener and save or reschedule the wrong reminder.
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(item.enabled);
        // updateCountdown hides the countdown for a disabled item and otherwise shows the time
        // left until the next trigger.
        reminderViewHolder.updateCountdown(item);
        ReminderAdapter reminderAdapter = reminderViewHolder.adapter;
        // The listener is attached only after the checked state is set, so binding the row
        // triggers no change.
        enabledSwitch.setOnCheckedChangeListener(new ReminderSwitchListener(reminderViewHolder, item, reminderAdapter));
        reminderItemBinding.btnEdit.setOnClickListener(new ItemClickListener(reminderAdapter, item, 0));
        reminderItemBinding.btnDelete.setOnClickListener(new ItemClickListener(reminderAdapter, item, 1));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List list) {
        ReminderViewHolder reminderViewHolder = (ReminderViewHolder) viewHolder;
        Intrinsics.checkNotNullParameter(list, "payloads");
        // Any payload, whatever its content, takes this light path. An empty payload list means a
        // full bind through the two-argument overload.
        if (!list.isEmpty()) {
            reminderViewHolder.updateCountdown((DailyReminderItem) this.items.get(i));
        } else {
            onBindViewHolder(reminderViewHolder, i);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.reminder_item, parent, false);
        // i always holds the id of the view currently being looked up, so when a lookup returns
        // null the exception below names the first missing view.
        int i = R.id.btnDelete;
        TextView textView = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.btnDelete);
        if (textView != null) {
            i = R.id.btnEdit;
            TextView textView2 = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.btnEdit);
            if (textView2 != null) {
                i = R.id.switchEnabled;
                Switch enabledSwitch = (Switch) NotifyUtils.findViewInChildren(viewInflate, R.id.switchEnabled);
                if (enabledSwitch != null) {
                    i = R.id.tvCountdown;
                    TextView textView3 = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.tvCountdown);
                    if (textView3 != null) {
                        i = R.id.tvInterval;
                        TextView textView4 = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.tvInterval);
                        if (textView4 != null) {
                            i = R.id.tvRange;
                            TextView textView5 = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.tvRange);
                            if (textView5 != null) {
                                i = R.id.tvTitle;
                                TextView textView6 = (TextView) NotifyUtils.findViewInChildren(viewInflate, R.id.tvTitle);
                                if (textView6 != null) {
                                    // Reached only when all seven views were found; the inflated
                                    // root is cast to LinearLayout.
                                    return new ReminderViewHolder(this, new ReminderItemBinding((LinearLayout) viewInflate, textView, textView2, enabledSwitch, textView3, textView4, textView5, textView6));
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(viewInflate.getResources().getResourceName(i)));
    }
}
