package com.example.notifysync.util;

import app.reminder2.ReminderAdapter;

/**
 * Countdown ticker of ReminderAdapter (kind 13, the only kind). Each run refreshes the countdown
 * of every row through a payload bind and posts itself again one second later on the adapter's
 * main handler. DailyReminderActivity starts it on resume and removes it on pause.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ReminderAdapter adapter = (ReminderAdapter) this.target;
        // A non-empty payload makes onBindViewHolder update only the countdown text.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "countdown");
        adapter.handler.postDelayed(this, 1000L);
    }
}
