/*
 * Click handler for deleting an MQTT connection config from the list the activity passed in. When
 * more than one config exists, it opens a confirmation dialog whose positive button hands the
 * config and the active id to ConfigDeleteConfirmListener. The negative button has no listener, so
 * it only closes the dialog.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.mqtt.MqttConnectionConfig;

import com.example.notifysync.ui.MainActivity;

import java.util.List;

public final class ConfigDeleteClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MqttConnectionConfig config;
    public final List configs;
    public final String activeConfigId;

    public ConfigDeleteClickListener(List configs, MainActivity activity, MqttConnectionConfig config, String activeConfigId) {
        this.configs = configs;
        this.activity = activity;
        this.config = config;
        this.activeConfigId = activeConfigId;
    }

    @Override
    public final void onClick(View view) {
        List configs = this.configs;
        MainActivity activity = this.activity;
        MqttConnectionConfig config = this.config;
        // The last remaining config cannot be deleted.
        if (configs.size() <= 1) {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
        } else {
            // Deletion happens only when the user confirms; cancelling leaves the stored configs
            // untouched.
            new AlertDialog.Builder(activity).setTitle("")
                    .setMessage("" + config.name + "")
                    .setPositiveButton("", new ConfigDeleteConfirmListener(config, this.activeConfigId, activity)).setNegativeButton("", null).show();
        }
    }
}
