/*
 * Listens for network changes to drive MQTT recovery. When a network appears, the owner is not
 * connected, a group is active and groupCode is not blank, it launches a ReconnectTask in the
 * owner's scope, at most once per reconnectDelayMs. When a network is lost, it posts DISCONNECTED
 * and starts the owner's heartbeat loop.
 */
package app.mqtt;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final MqttManager owner;

    public NetworkChangeCallback(MqttManager mqttManager) {
        this.owner = mqttManager;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MqttManager owner = this.owner;
        Log.d("MqttManager", "网络可用: " + network);
        // getValue can be null before any value is posted, and null counts as not connected here.
        if (owner.connectionState.getValue() != ConnectionState.CONNECTED && owner.groupActive && !StringsKt.isBlank(owner.groupCode)) {
            long currentTimeMillis = System.currentTimeMillis();
            // Throttle reconnects triggered by network changes
            if (currentTimeMillis - owner.lastNetworkReconnectAt >= owner.reconnectDelayMs) {
                owner.lastNetworkReconnectAt = currentTimeMillis;
                Log.d("MqttManager", "网络切换触发重连: network available");
                CoroutineScope scope = owner.scope;
                // Without a scope no reconnect starts, though lastNetworkReconnectAt has
                // already moved.
                if (scope != null) {
                    // EmptyCoroutineContext adds nothing, so the task runs with the scope's own
                    // context and starts immediately.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReconnectTask(owner, null));
                }
            }
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MqttManager owner = this.owner;
        Log.d("MqttManager", "网络丢失: " + network);
        // Checks neither the connection state nor the group status, so every lost network marks
        // the owner disconnected.
        owner.connectionState.postValue(ConnectionState.DISCONNECTED);
        owner.startHeartbeatLoop();
    }
}
