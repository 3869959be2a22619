/*
 * Keeps one TCP connection from this device to a host and exchanges newline-delimited lines with
 * it. Each line is encoded or decoded by SecureMessageCodec with the current group code. `connect`
 * opens the socket on an IO coroutine scope, sends a first heartbeat, tells the listener, then
 * starts a read loop and a periodic heartbeat loop. The loops, `sendMessage` and `disconnect`
 * share the socket, the writer, the reader and the `isRunning` flag, and `close` clears all of
 * them. Call `updateState` before `connect`, because heartbeats read the identity fields, which
 * stay empty until it runs.
 */
package com.example.notifysync.network

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TCP 客户端 - 用于分机连接到主控
 * 核心能力：连接主控、发送心跳、发送通知/状态、接收主控消息
 */
class TcpClient {

    private val TAG = "TcpClient"

    /**
     * Callbacks are invoked from IO dispatcher threads, so an implementation that touches the UI
     * has to switch threads itself.
     */
    private var listener: ClientListener? = null

    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null
    /**
     * Set at the start of `connect` and cleared by `disconnect` and `close`. Both loops stop once
     * it is false, and `connect` refuses to start again while it is true.
     */
    private var isRunning = false
    private var scope: CoroutineScope? = null

    private var myDeviceId: String = ""
    private var myDeviceName: String = ""
    private var myGroupCode: String = ""
    private var myScreenOn: Boolean = true
    /**
     * Reported back through `onConnected` and not used for anything else.
     */
    private var hostDeviceId: String = ""

    interface ClientListener {
        fun onConnected(hostId: String)
        fun onConnectionFailed(reason: String)
        fun onMessageReceived(message: GroupMessage)
        fun onDisconnected()
    }

    fun setListener(l: ClientListener) {
        listener = l
    }

    /**
     * 连接到主控设备
     */
    fun connect(
        hostIp: String,
        hostPort: Int,
        hostId: String
    ) {
        // Because the flag is set before the socket exists, a second call made while the first
        // attempt is still connecting is also ignored.
        if (isRunning) {
            Log.w(TAG, "connect: 已有连接运行中，忽略重复连接请求")
            return
        }
        isRunning = true
        hostDeviceId = hostId
        // A new scope is made for each connection. SupervisorJob keeps a failure in one child
        // coroutine from cancelling its siblings.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        Log.d(TAG, "开始连接主机: $hostIp:$hostPort, hostId=$hostId")
        scope?.launch {
            try {
                socket = Socket()
                // The connect attempt times out after 5000 ms, and a timeout or refusal lands in
                // the catch block below.
                socket?.connect(InetSocketAddress(hostIp, hostPort), 5000)
                writer = BufferedWriter(OutputStreamWriter(socket!!.getOutputStream(), Charsets.UTF_8))
                reader = BufferedReader(InputStreamReader(socket!!.getInputStream(), Charsets.UTF_8))

                Log.d(TAG, "已连接到主机: $hostIp:$hostPort")

                // 发送心跳通知主控此设备屏幕状态
                val heartbeat = MessageProtocol.createHeartbeat(myDeviceId, myDeviceName, myGroupCode, myScreenOn)
                // `sendMessage` launches its own coroutine, so this first heartbeat is written
                // asynchronously and not awaited before `onConnected` fires.
                sendMessage(heartbeat)

                // 通知连接成功
                listener?.onConnected(hostDeviceId)

                // 启动读取循环和心跳循环
                launch { readLoop() }
                // Both loops are children of this connecting coroutine and run until `isRunning`
                // turns false or the scope is cancelled.
                launch { heartbeatLoop() }

            } catch (e: Exception) {
                Log.e(TAG, "连接主机失败: $hostIp:$hostPort", e)
                listener?.onConnectionFailed("连接失败: ${e.message}")
                // Resets the streams and the flag so that a later `connect` call is accepted.
                close()
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Cleared first so the read loop's finally block treats the close as requested and skips
        // `onDisconnected`.
        isRunning = false
        scope?.cancel()
        scope = null
        // Cancellation does not unblock a pending `readLine`. Closing the socket makes it throw
        // IOException, and that ends the read loop.
        close()
        Log.d(TAG, "TCP 客户端已断开")
    }

    /**
     * 发送消息到主控
     */
    fun sendMessage(message: GroupMessage) {
        // With no scope (never connected, or disconnected) the message is dropped silently. Write
        // failures are only logged.
        scope?.launch {
            try {
                // The trailing newline is the frame delimiter that the peer's line reader needs.
                val json = SecureMessageCodec.INSTANCE.encodeForGroup(message, myGroupCode)
                writer?.write(json + "\n")
                writer?.flush()
            } catch (e: Exception) {
                Log.e(TAG, "发送消息失败", e)
            }
        }
    }

    /**
     * 更新本机状态（用于心跳和消息设备信息）
     */
    fun updateState(deviceId: String, deviceName: String, groupCode: String, screenOn: Boolean) {
        myDeviceId = deviceId
        myDeviceName = deviceName
        myGroupCode = groupCode
        myScreenOn = screenOn
    }

    /**
     * Ends on end of stream (null line), on an IOException, or when the flag or scope stops it.
     * Empty lines and lines that fail to decode are skipped, not treated as errors.
     */
    private suspend fun readLoop() {
        try {
            while (isRunning && scope?.isActive == true) {
                try {
                    val line = reader?.readLine() ?: break

                    if (line.isEmpty()) continue

                    val message = SecureMessageCodec.INSTANCE.decodeForGroup(line, myGroupCode) ?: continue
                    listener?.onMessageReceived(message)
                } catch (e: IOException) {
                    break // 连接被关闭
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取循环异常", e)
        } finally {
            // Reaches the listener only when the connection ended by itself, not after
            // `disconnect`.
            if (isRunning) {
                listener?.onDisconnected()
            }
            close()
        }
    }

    /**
     * Writes directly to the socket rather than through `sendMessage`, so a failed write breaks
     * the loop at once. Reporting the dropped connection is left to the read loop.
     */
    private suspend fun heartbeatLoop() {
        while (isRunning && scope?.isActive == true) {
            try {
                val heartbeat = MessageProtocol.createHeartbeat(myDeviceId, myDeviceName, myGroupCode, myScreenOn)
                val json = SecureMessageCodec.INSTANCE.encodeForGroup(heartbeat, myGroupCode) + "\n"
                writer?.write(json)
                writer?.flush()
            } catch (e: Exception) {
                break
            }
            // The wait happens after each send, so the first beat goes out immediately.
            delay(NetworkConstants.HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Each close has its own try block, so one failure cannot skip the rest. The fields are nulled
     * so that later writes through the safe calls do nothing.
     */
    private fun close() {
        isRunning = false
        try {
            writer?.close()
        } catch (_: Exception) {}
        try {
            reader?.close()
        } catch (_: Exception) {}
        try {
            socket?.close()
        } catch (_: Exception) {}
        writer = null
        reader = null
        socket = null
    }
}
