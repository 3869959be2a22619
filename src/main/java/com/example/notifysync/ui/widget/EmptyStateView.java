/*
 * Inflates view_empty_state into itself as a vertical, centered LinearLayout and keeps its two
 * text views. Screens can then fill in a title and message with setContent when their list is
 * empty.
 */
package com.example.notifysync.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.notifysync.R;

/**
 * Placeholder shown in place of an empty list: a title line and a message below it.
 */
public final class EmptyStateView extends LinearLayout {
    public final TextView titleView;
    public final TextView messageView;

    public EmptyStateView(Context context) {
        this(context, null);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attachToRoot set to true, the layout's views become children of this view. Both ids
        // are looked up right after, so the layout must contain them.
        LayoutInflater.from(context).inflate(R.layout.view_empty_state, this, true);
        titleView = findViewById(R.id.tv_empty_title);
        messageView = findViewById(R.id.tv_empty_message);
    }

    public final void setContent(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
    }
}
