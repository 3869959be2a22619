/*
 * RecyclerView row holder that keeps its MemberListAdapter and the ScreenStateHelper whose root
 * view it wraps; it only holds these references and has no logic.
 */
package app.reminder2;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.util.ScreenStateHelper;

public final class LinearViewHolder extends RecyclerView.ViewHolder {
    public final MemberListAdapter adapter;
    public final ScreenStateHelper binding;

    public LinearViewHolder(MemberListAdapter memberListAdapter, ScreenStateHelper screenStateHelper) {
        super(screenStateHelper.root);
        this.adapter = memberListAdapter;
        this.binding = screenStateHelper;
    }
}
