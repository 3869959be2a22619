/*
 * Holds the views of one reminder row in final fields, so the adapter looks each view up once per
 * view holder instead of on every bind. root is the row layout itself. The two text buttons, the
 * switch and the four labels are set only through the constructor and never change afterwards.
 */
package com.example.notifysync.databinding;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Views of one reminder_item row, looked up once by ReminderAdapter.onCreateViewHolder.
 */
public final class ReminderItemBinding {
    public final LinearLayout root;
    public final TextView btnDelete;
    public final TextView btnEdit;
    public final Switch switchEnabled;
    public final TextView tvCountdown;
    public final TextView tvInterval;
    public final TextView tvRange;
    public final TextView tvTitle;

    public ReminderItemBinding(LinearLayout root, TextView btnDelete, TextView btnEdit, Switch switchEnabled,
                               TextView tvCountdown, TextView tvInterval, TextView tvRange, TextView tvTitle) {
        this.root = root;
        this.btnDelete = btnDelete;
        this.btnEdit = btnEdit;
        this.switchEnabled = switchEnabled;
        this.tvCountdown = tvCountdown;
        this.tvInterval = tvInterval;
        this.tvRange = tvRange;
        this.tvTitle = tvTitle;
    }
}
