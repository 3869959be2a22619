/*
 * Observer of the MQTT connection state. Each change is mapped to one of three header texts on
 * MainActivity, and then the activity is asked to send its pending state sync. It reads
 * tvHeaderSubtitle, so it must only receive values after the activity's views are bound.
 */
package app.reminder2;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.mqtt.ConnectionState;
import app.mqtt.MqttManager;

import com.example.notifysync.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows the manager's connection state in MainActivity's header and, once connected, sends the
 * state sync request the last resume asked for.
 */
public final class ConnectionStateObserver implements Observer {
    public final MainActivity activity;
    public final MqttManager manager;

    public ConnectionStateObserver(MainActivity activity, MqttManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void onChanged(Object obj) {
        ConnectionState state = (ConnectionState) obj;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        String status;
        if (state == ConnectionState.CONNECTED) {
            status = "MQTT 已连接";
        } else if (state == ConnectionState.CONNECTING) {
            status = "MQTT 连接中…";
        } else {
            status = "MQTT 未连接";
        }
        TextView header = mainActivity.tvHeaderSubtitle;
        if (header == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvHeaderSubtitle");
            throw null;
        }
        header.setText(status);
        // Called on every change, not only on CONNECTED; requestStateSyncIfNeeded decides whether
        // to send.
        mainActivity.requestStateSyncIfNeeded(this.manager);
    }
}
