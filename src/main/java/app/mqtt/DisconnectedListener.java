/*
 * Reacts to the underlying client losing its connection, but only for the client built under this
 * listener's epoch; events from older clients are logged and dropped. A disconnect not started
 * through the client API posts DISCONNECTED to the owner's live state. It raises a notification
 * only while disconnectNotified is false, and it restarts the owner's heartbeat loop.
 */
package app.mqtt;

import android.util.Log;

import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;

import kotlin.jvm.internal.Intrinsics;

public final class DisconnectedListener implements MqttClientDisconnectedListener {
    public final MqttManager owner;
    /**
     * Value of owner.clientEpoch when this listener's client was created, compared again on every
     * event.
     */
    public final long epoch;

    public DisconnectedListener(MqttManager mqttManager, long epoch) {
        this.owner = mqttManager;
        this.epoch = epoch;
    }

    @Override // com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener
    public final void onDisconnected(MqttClientDisconnectedContext mqttClientDisconnectedContext) {
        MqttManager owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(mqttClientDisconnectedContext, "ctx");
        long current = owner.clientEpoch.get();
        long epoch = this.epoch;
        // Events from a client replaced by a newer connection are ignored
        if (current != epoch) {
            Log.d("MqttManager", "忽略旧 client (epoch=" + epoch + ") 的 disconnected 事件");
            return;
        }
        MqttDisconnectSource source = mqttClientDisconnectedContext.getSource();
        Intrinsics.checkNotNullExpressionValue(source, "getSource(...)");
        // The cause message is used only for the log and the notification text, and it may be
        // null.
        String message = mqttClientDisconnectedContext.getCause().getMessage();
        Log.w("MqttManager", "MQTT 底层已断开: source=" + source + ", cause=" + message);
        // A USER disconnect was requested through the client API, so it neither marks the state
        // lost nor starts the heartbeat loop.
        if (source != MqttDisconnectSource.USER) {
            ConnectionState connectionState = ConnectionState.DISCONNECTED;
            // postValue is used because this callback runs off the main thread, and LiveData
            // delivers the value on the main thread.
            owner.connectionState.postValue(connectionState);
            // The disconnect notification appears only once while disconnectNotified stays true.
            if (!owner.disconnectNotified) {
                owner.disconnectNotified = true;
                String message2 = mqttClientDisconnectedContext.getCause().getMessage();
                owner.showConnectionNotification("MQTT 已中断", message2 == null ? "远程连接已断开" : message2);
            }
            // Runs on every non-user disconnect, even when the notification was already shown
            // earlier.
            owner.startHeartbeatLoop();
        }
    }
}
