/*
 * Runs device discovery over UDP multicast on the local network. start() joins the group on a
 * background IO scope, then runs two coroutines side by side: one multicasts a discovery request
 * about every two seconds, and the other reads incoming datagrams. Received messages are filtered
 * by sender and group code. Requests are answered only once a TCP port has been set. Responses
 * that carry a positive port reach the listener as DeviceInfo. updateState() supplies the identity
 * fields that both loops read, so values set after start() apply from the next message sent or
 * received.
 */
package com.example.notifysync.network

import android.util.Log
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UDP 组播设备发现管理器
 *
 * 功能：
 * - 向局域网发送设备发现广播
 * - 监听其他设备的广播响应
 * - 自动发现同局域网的其他 NotifySync 设备
 *
 * 使用 UDP 组播地址 230.55.66.77:9528
 */
class UdpDiscovery {

    private val TAG = "UdpDiscovery"

    private var scope: CoroutineScope? = null
    private var socket: MulticastSocket? = null
    /**
     * Guards start() against a second launch and is checked by both loops; stop() clears it so
     * they exit.
     */
    private var isRunning = false

    private var myDeviceId = ""
    private var myDeviceName = ""
    private var myGroupCode = ""
    /**
     * Included in every request and response this device sends, and copied into DeviceInfo by the
     * receiver.
     */
    private var myScreenOn = true

    /** 我的 IP 地址（用于构造连接信息） */
    private var myIpAddress = ""

    /** 我的 TCP 端口（需要由外部设置，由于我可能成为 HOST） */
    private var myTcpPort = 0

    /** 发现的设备回调 */
    interface DiscoveryListener {
        fun onDeviceDiscovered(device: DeviceInfo)
        fun onDiscoveryError(error: String)
    }

    /**
     * Invoked from IO coroutines, not the caller's thread.
     */
    private var listener: DiscoveryListener? = null

    /**
     * 设置发现监听器
     */
    fun setListener(l: DiscoveryListener) {
        this.listener = l
    }

    /**
     * 启动 UDP 发现服务
     */
    fun start() {
        // A repeated call while running does nothing; the flag is set before the socket exists, so
        // a concurrent second call also returns.
        if (isRunning) return
        isRunning = true
        // SupervisorJob keeps one failed child coroutine from cancelling the other loop.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        scope?.launch {
            try {
                socket = MulticastSocket(NetworkConstants.MULTICAST_PORT)
                socket?.apply {
                    reuseAddress = true
                    val group = InetAddress.getByName(NetworkConstants.MULTICAST_ADDRESS)
                    // A null interface from getWifiInterface() leaves the choice of receiving
                    // interface to the socket's default.
                    joinGroup(
                        InetSocketAddress(group, NetworkConstants.MULTICAST_PORT),
                        getWifiInterface()
                    )
                }
                Log.d(TAG, "UDP 组播已加入: 230.55.66.77:9528")

                // 启动接收协程
                launch { receiveLoop() }
                // 启动定期广播发现请求
                launch { broadcastLoop() }
            } catch (e: Exception) {
                Log.e(TAG, "启动 UDP 发现失败", e)
                // Resetting the flag lets a later start() retry after a failed bind or join.
                isRunning = false
                socket?.close()
                socket = null
                listener?.onDiscoveryError("UDP 启动失败: ${e.message}")
            }
        }
    }

    /**
     * 停止 UDP 发现服务
     */
    fun stop() {
        isRunning = false
        // Cancellation comes first, and closing the socket afterwards unblocks a pending receive.
        // The resulting exception is not logged because isRunning is already false.
        scope?.cancel()
        scope = null
        try {
            // Errors from leaving the group are ignored because the socket is closed next anyway.
            socket?.leaveGroup(InetSocketAddress(InetAddress.getByName(NetworkConstants.MULTICAST_ADDRESS), NetworkConstants.MULTICAST_PORT), getWifiInterface())
        } catch (_: Exception) {}
        socket?.close()
        socket = null
        Log.d(TAG, "UDP 发现已停止")
    }

    /**
     * 更新本机状态信息
     */
    fun updateState(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        myScreenOn: Boolean,
        ip: String,
        myTcpPort: Int
    ) {
        myDeviceId = deviceId
        myDeviceName = deviceName
        myGroupCode = groupCode
        this.myScreenOn = myScreenOn
        myIpAddress = ip
        this.myTcpPort = myTcpPort
    }

    /**
     * 接收循环：持续监听组播消息
     */
    private suspend fun receiveLoop() {
        // 65536 bytes holds any UDP datagram; one buffer is reused for every receive.
        val buffer = ByteArray(65536)
        while (scope?.isActive == true && isRunning) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                socket?.receive(packet)
                val data = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Datagrams that fail to deserialize are dropped silently.
                val message = MessageProtocol.deserialize(data) ?: continue

                // 忽略自己发出的消息
                if (message.fromDeviceId == myDeviceId) continue

                // 只处理同组的消息
                if (message.groupCode != myGroupCode) continue

                when (message.type) {
                    MessageType.DISCOVERY_REQUEST -> {
                        Log.d(TAG, "收到发现请求: from=${message.fromDeviceName}(${message.fromDeviceId}), myPort=$myTcpPort")
                        // 收到发现请求，回复自己的信息（仅当我已经是 HOST 时）
                        if (myTcpPort > 0) {
                            // The reply is multicast to the whole group, so every listening device
                            // learns of this host, not only the requester.
                            sendDiscoveryResponse(packet.address.hostAddress ?: "")
                        } else {
                            Log.d(TAG, "尚未成为 HOST，忽略发现请求")
                        }
                    }
                    MessageType.DISCOVERY_RESPONSE -> {
                        // 收到发现响应，添加到设备列表
                        val ip = message.payload["ipAddress"] as? String ?: packet.address.hostAddress ?: ""
                        // Only a Double port is accepted: 9528.0 becomes 9528, while a missing or
                        // differently typed value becomes 0 and the response is dropped below.
                        val port = (message.payload["tcpPort"] as? Double)?.toInt() ?: 0
                        Log.d(TAG, "收到发现响应: from=${message.fromDeviceName}, ip=$ip, port=$port")
                        if (port > 0) {
                            listener?.onDeviceDiscovered(
                                DeviceInfo(
                                    deviceId = message.fromDeviceId,
                                    deviceName = message.fromDeviceName,
                                    ipAddress = ip,
                                    tcpPort = port,
                                    screenOn = message.screenOn
                                )
                            )
                        } else {
                            Log.d(TAG, "发现响应端口无效，忽略")
                        }
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // Exceptions raised by the closed socket during stop() are suppressed here; other
                // failures are logged and the loop continues.
                if (isRunning) {
                    Log.e(TAG, "UDP 接收异常", e)
                }
            }
        }
    }

    /**
     * 发送发现请求（广播）
     */
    fun sendDiscoveryRequest() {
        // Returns at once; does nothing after stop() because the scope is then null.
        scope?.launch {
            try {
                val msg = MessageProtocol.createDiscoveryRequest(
                    myDeviceId, myDeviceName, myGroupCode, myScreenOn
                )
                sendMulticast(MessageProtocol.serialize(msg))
                Log.d(TAG, "已发送发现请求: groupCode=$myGroupCode")
            } catch (e: Exception) {
                Log.e(TAG, "发送发现请求失败", e)
            }
        }
    }

    /**
     * 发送发现响应
     */
    private suspend fun sendDiscoveryResponse(targetIp: String) {
        try {
            val msg = MessageProtocol.createDiscoveryResponse(
                myDeviceId, myDeviceName, myGroupCode, myScreenOn, myIpAddress, myTcpPort
            )
            val data = MessageProtocol.serialize(msg)

            // 发送到组播地址，让所有设备都收到
            sendMulticast(data)
        } catch (e: Exception) {
            Log.e(TAG, "发送发现响应失败", e)
        }
    }

    /**
     * 定期广播发现请求
     */
    private suspend fun broadcastLoop() {
        while (scope?.isActive == true && isRunning) {
            // Because the send is launched asynchronously, the delay alone sets the interval to
            // roughly one request every two seconds.
            sendDiscoveryRequest()
            delay(2000L)
        }
    }

    /**
     * 通过组播发送数据
     */
    private fun sendMulticast(data: String) {
        val bytes = data.toByteArray(Charsets.UTF_8)
        val packet = DatagramPacket(
            bytes, bytes.size,
            InetAddress.getByName(NetworkConstants.MULTICAST_ADDRESS),
            NetworkConstants.MULTICAST_PORT
        )
        // Silently skipped if the socket is not open.
        socket?.send(packet)
    }

    /**
     * 获取 WiFi 网络接口
     */
    private fun getWifiInterface(): NetworkInterface? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // Takes the first enumerated interface that is up, non-loopback and has a non-loopback
            // IPv4 address; this is not necessarily Wi‑Fi. Returns null if none matches or
            // enumeration throws.
            interfaces?.toList()?.firstOrNull { ni ->
                ni.isUp && !ni.isLoopback && ni.inetAddresses.toList().any { it is Inet4Address && !it.isLoopbackAddress }
            }
        } catch (_: Exception) {
            null
        }
    }
}
