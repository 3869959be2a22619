/*
 * Long-press handler that opens the MQTT service dialog for this config, passing false as the
 * first argument.
 */
package app.reminder2;

import android.view.View;

import app.mqtt.MqttConnectionConfig;

import com.example.notifysync.ui.MainActivity;

public final class ConfigLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final MqttConnectionConfig config;

    public ConfigLongClickListener(MainActivity activity, MqttConnectionConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.activity.showMqttServiceDialog(false, this.config);
        // Returning true consumes the long press, so no ordinary click follows.
        return true;
    }
}
