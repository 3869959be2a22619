package app.reminder2;

import android.content.DialogInterface;

import app.mqtt.MqttConfigStore;

import com.example.notifysync.ui.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final boolean cancelable;

    public DialogDismissListener(boolean cancelable, MainActivity activity) {
        this.cancelable = cancelable;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // Drop the pending group when the dialog closes and there is still no config.
        if (this.cancelable && activity.pendingGroupId != null && !MqttConfigStore.hasConfig(activity)) {
            activity.pendingGroupId = null;
        }
    }
}
