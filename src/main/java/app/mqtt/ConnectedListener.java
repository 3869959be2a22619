package app.mqtt;

import android.util.Log;

import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the epoch in force when its client was built. An event counts only while
 * owner.clientEpoch still equals that epoch.
 */
public final class ConnectedListener implements MqttClientConnectedListener {
    public final MqttManager owner;
    public final long epoch;

    public ConnectedListener(MqttManager mqttManager, long epoch) {
        this.owner = mqttManager;
        this.epoch = epoch;
    }

    @Override // com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener
    public final void onConnected(MqttClientConnectedContext mqttClientConnectedContext) {
        MqttManager owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(mqttClientConnectedContext, "it");
        long current = owner.clientEpoch.get();
        long epoch = this.epoch;
        // Events from a client replaced by a newer connection are ignored
        if (current != epoch) {
            Log.d("MqttManager", "忽略旧 client (epoch=" + epoch + ") 的 connected 事件");
            return;
        }
        // Only logs. Connection state is not changed here.
        Log.d("MqttManager", "MQTT 底层已连接");
    }
}
