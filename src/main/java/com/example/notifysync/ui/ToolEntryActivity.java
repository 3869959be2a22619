/*
 * Navigation-only screen. The back button finishes it, and the single entry starts
 * DailyReminderActivity with an explicit intent, leaving this screen on the back stack so back
 * returns here.
 */
package com.example.notifysync.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.example.notifysync.R;

/**
 * Tools page, opened from the settings page. Its one entry leads to the daily reminders.
 */
public final class ToolEntryActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_entry);
        findViewById(R.id.btn_tools_back).setOnClickListener(v -> finish());
        findViewById(R.id.entry_daily_reminder).setOnClickListener(
                v -> startActivity(new Intent(this, DailyReminderActivity.class)));
    }
}
