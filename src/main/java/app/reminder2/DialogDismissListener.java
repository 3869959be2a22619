/*
 * Dismiss handler for the MQTT service dialog. When a first-setup dialog closes with no config
 * saved, it discards the group code waiting to be joined, so no join is attempted later.
 */
package app.reminder2;

import android.content.DialogInterface;

import app.mqtt.MqttConfigStore;

import com.example.notifysync.ui.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final boolean isFirstSetup;

    public DialogDismissListener(boolean isFirstSetup, MainActivity activity) {
        this.isFirstSetup = isFirstSetup;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // Drop the pending group when the dialog closes and there is still no config.
        if (this.isFirstSetup && activity.pendingGroupCode != null && !MqttConfigStore.hasConfig(activity)) {
            // A dialog opened outside first setup never touches the pending code.
            activity.pendingGroupCode = null;
        }
    }
}
