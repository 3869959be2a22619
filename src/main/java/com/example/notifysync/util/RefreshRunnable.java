/*
 * Once posted, the ticker keeps running until its callbacks are removed from the handler. With
 * zero rows, notifyItemRangeChanged covers nothing, but the task still posts itself again.
 */
package com.example.notifysync.util;

import app.reminder2.ReminderAdapter;

/**
 * Countdown ticker of ReminderAdapter. Each run refreshes the countdown of every row through a
 * payload bind and posts itself again one second later on the adapter's main handler.
 * DailyReminderActivity starts it on resume and removes it on pause.
 */
public final class RefreshRunnable implements Runnable {
    public final ReminderAdapter adapter;

    public RefreshRunnable(ReminderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        // A non-empty payload makes onBindViewHolder update only the countdown text.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "countdown");
        // The delay is counted from the end of each run, so ticks drift slightly later instead of
        // catching up.
        adapter.handler.postDelayed(this, 1000L);
    }
}
