package app.mqtt;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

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
        // Reconnects only while not CONNECTED, the group is active and groupCode passes the check.
        if (owner.connectionState.d() != ConnectionState.CONNECTED && owner.groupActive && !O1.k_2.y0(owner.groupCode)) {
            long currentTimeMillis = System.currentTimeMillis();
            // Throttle reconnects triggered by network changes
            if (currentTimeMillis - owner.lastSyncTime >= owner.reconnectDelayMs) {
                owner.lastSyncTime = currentTimeMillis;
                Log.d("MqttManager", "网络切换触发重连: network available");
                T1.d scope = owner.scope;
                // Without a scope no reconnect starts, though lastSyncTime has already moved.
                if (scope != null) {
                    P1.u_2.m(scope, null, new ReconnectTask(owner, null), 3);
                }
            }
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MqttManager owner = this.owner;
        Log.d("MqttManager", "网络丢失: " + network);
        // Marks DISCONNECTED at once, without waiting for the client's own disconnect event.
        owner.connectionState.i(ConnectionState.DISCONNECTED);
        owner.startHeartbeatLoop();
    }
}
