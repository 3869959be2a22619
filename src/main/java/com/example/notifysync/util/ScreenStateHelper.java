/*
 * Maps four views passed by position onto named roles, with v3 always the title. For kind 1,
 * battery v1 becomes detail, last-seen v2 becomes subtitle and status v4 becomes state. For any
 * other kind, such as 2, checkbox v1 becomes state, icon v2 becomes detail and package v4 becomes
 * subtitle.
 */
package com.example.notifysync.util;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Views of one MemberListAdapter row. The two row layouts pass their views in different orders,
 * so kind picks the mapping: 1 is the member row (battery, last seen, name, status), 2 the app row
 * (checkbox, icon, label, package).
 */
public final class ScreenStateHelper {
    public final LinearLayout root;
    public final View titleView;
    public final View detailView;
    public final View subtitleView;
    public final View stateView;

    public ScreenStateHelper(LinearLayout root, View v1, View v2, View v3, View v4, int kind) {
        this.root = root;
        this.titleView = v3;
        if (kind == 1) {
            this.detailView = v1;
            this.subtitleView = v2;
            this.stateView = v4;
        } else {
            this.stateView = v1;
            this.detailView = v2;
            this.subtitleView = v4;
        }
    }
}
