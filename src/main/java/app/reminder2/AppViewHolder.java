/*
 * Row holder for the forwarded-app list that keeps its adapter and bound views. The binding's root
 * becomes the row's item view.
 */
package app.reminder2;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import com.example.notifysync.util.ScreenStateHelper;

public final class AppViewHolder extends ViewHolder {
    public final MemberListAdapter adapter;
    public final ScreenStateHelper binding;

    public AppViewHolder(MemberListAdapter memberListAdapter, ScreenStateHelper screenStateHelper) {
        super(screenStateHelper.root);
        this.adapter = memberListAdapter;
        this.binding = screenStateHelper;
    }
}
