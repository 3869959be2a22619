/*
 * Observer feeding one of MainActivity's two adapters, chosen by kind: 0 for the member list,
 * anything else for the log list. Each change copies the whole list into the adapter's items and
 * tells the adapter everything changed. Then the activity redraws the rest of its screen from the
 * same list.
 */
package app.reminder2;

import androidx.lifecycle.Observer;

import com.example.notifysync.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * List observer of MainActivity. Kind 0 receives the group members (publicDevicesState), kind 1 the
 * entries of the shown log list.
 */
public final class MainListObserver implements Observer {
    public final int kind;
    public final MainActivity activity;

    public MainListObserver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                {
                    List members = (List) obj;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Intrinsics.checkNotNullParameter(members, "members");
                    // Throws while deviceAdapter is unset, so this observer must be registered
                    // after the adapter is created.
                    MemberListAdapter memberListAdapter = mainActivity.deviceAdapter;
                    if (memberListAdapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                        throw null;
                    }
                    ArrayList items = memberListAdapter.items;
                    // Clearing and then adding copies the elements into the adapter's own list, so
                    // the adapter never holds the observed list object itself.
                    items.clear();
                    items.addAll(members);
                    // Full refresh, with no per-row change tracking.
                    memberListAdapter.notifyDataSetChanged();
                    // The activity's own rendering comes after the adapter update and uses the
                    // same list.
                    mainActivity.renderDevices(members);
                    return;
                }
            default:
                {
                    List entries = (List) obj;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Intrinsics.checkNotNullParameter(entries, "list");
                    // Same requirement here: notificationAdapter must be set before the first
                    // value arrives.
                    NotificationAdapter notificationAdapter = mainActivity.notificationAdapter;
                    if (notificationAdapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("notificationAdapter");
                        throw null;
                    }
                    ArrayList items = notificationAdapter.items;
                    items.clear();
                    items.addAll(entries);
                    notificationAdapter.notifyDataSetChanged();
                    mainActivity.renderNotificationList(entries);
                    return;
                }
        }
    }
}
