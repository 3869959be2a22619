/*
 * Handles clicks for two kinds of target. Kind 0 flips a forwarded-app row's checkbox based on the
 * item's current selected flag, and leaves it to the checkbox's own listener to record the change.
 * Any other kind passes a notification entity to the adapter's detail handler, if one is set.
 */
package app.reminder2;

import android.view.View;
import android.widget.CheckBox;

import com.example.notifysync.data.NotificationEntity;

import kotlin.jvm.internal.Intrinsics;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public MainClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AppViewHolder appViewHolder = (AppViewHolder) this.target;
                Intrinsics.checkNotNullParameter(appViewHolder, "this$0");
                ForwardAppItem forwardAppItem = (ForwardAppItem) this.argument;
                Intrinsics.checkNotNullParameter(forwardAppItem, "$item");
                ((CheckBox) appViewHolder.binding.stateView).setChecked(!forwardAppItem.selected);
                return;
            default:
                NotificationAdapter notificationAdapter = (NotificationAdapter) this.target;
                Intrinsics.checkNotNullParameter(notificationAdapter, "this$0");
                NotificationEntity notificationEntity = (NotificationEntity) this.argument;
                // When detailHandler is null, the click does nothing.
                MainActivityCallback mainActivityCallback = notificationAdapter.detailHandler;
                if (mainActivityCallback != null) {
                    mainActivityCallback.invoke(notificationEntity);
                }
                return;
        }
    }
}
