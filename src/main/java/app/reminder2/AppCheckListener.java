/*
 * Stores a forwarded-app row's checkbox state in its item. It reports the change to the adapter's
 * selection callback only when the value actually differs, so a repeated event with the same state
 * triggers no callback.
 */
package app.reminder2;

import android.widget.CompoundButton;

import kotlin.jvm.internal.Intrinsics;

public final class AppCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ForwardAppItem item;
    public final MemberListAdapter adapter;

    public AppCheckListener(ForwardAppItem forwardAppItem, MemberListAdapter memberListAdapter) {
        this.item = forwardAppItem;
        this.adapter = memberListAdapter;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ForwardAppItem forwardAppItem = this.item;
        MemberListAdapter memberListAdapter = this.adapter;
        Intrinsics.checkNotNullParameter(memberListAdapter, "this$0");
        if (forwardAppItem.selected != isChecked) {
            forwardAppItem.selected = isChecked;
            ((SelectionChangeCallback) memberListAdapter.dateFormat).onSelectionChanged();
        }
    }
}
