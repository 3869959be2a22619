/*
 * Runs a newline-delimited TCP server that accepts connections, matches each one to a device ID
 * and relays decoded group messages to a ServerListener. start picks a port right away, then binds
 * and accepts on an IO coroutine scope, launching one ClientHandler coroutine per accepted socket.
 * A handler enters clients only after its first line decodes with the current group code, and a
 * newer connection from the same device replaces the older one. broadcast and sendTo encode a
 * message once and write it to registered handlers. stop cancels the scope and closes every
 * accepted connection and the server socket, and each handler's finally block then removes its own
 * entries.
 */
package com.example.notifysync.network

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TCP 服务端
 * 在组长设备上运行，接受组员设备的 TCP 连接
 * 支持将消息转发给所有组员
 */
class TcpServer {

    private val TAG = "TcpServer"

    private var serverSocket: ServerSocket? = null
    /**
     * Both the accept loop and every handler loop check this flag, so clearing it ends those loops
     * after their current blocking call returns.
     */
    private var isRunning = false
    private var scope: CoroutineScope? = null
    /**
     * This is set before the bind happens, so start and getPort return it even if the bind later
     * fails.
     */
    private var listenPort = 0
    /**
     * Every incoming line is decoded with this value, so a change made through updateGroupCode
     * applies to the next line each handler reads.
     */
    private var currentGroupCode = ""

    // 已连接的客户端（deviceId -> ClientHandler）
    // ConcurrentHashMap: broadcast/sendTo 与 ClientHandler 协程读写并发安全
    // deviceId → 1 ClientHandler → 1 Socket（一对一映射）
    private val clients = java.util.concurrent.ConcurrentHashMap<String, ClientHandler>()
    // 所有已接受的连接（含尚未注册的），stop 时逐一关闭
    private val handlers = java.util.concurrent.ConcurrentHashMap.newKeySet<ClientHandler>()

    // 服务端监听器
    private var listener: ServerListener? = null

    interface ServerListener {
        fun onClientConnected(clientId: String, clientName: String)
        fun onClientDisconnected(clientId: String)
        fun onMessageReceived(clientId: String, message: GroupMessage)
        fun onServerError(errorMessage: String)
    }

    /**
     * 设置服务端监听器
     */
    fun setListener(listener: ServerListener) {
        this.listener = listener
    }

    /**
     * 启动 TCP 服务端
     * 端口在协程中绑定，本方法不等待绑定完成
     * @return 监听的端口号
     */
    fun start(): Int {
        // If start is called again while running, it returns the same port and does not bind a
        // second time.
        if (isRunning) return listenPort
        isRunning = true

        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // The port is chosen here so it can be returned at once. A failure to bind it is reported
        // only through onServerError, not through the return value.
        val port = findAvailablePort()
        listenPort = port
        val serverScope = scope
        if (serverScope == null) return port

        // 在协程中绑定端口并监听连接
        serverScope.launch {
            try {
                val socket = ServerSocket().apply {
                    reuseAddress = true
                    // reuseAddress has to be set before bind to take effect, which is why the
                    // socket is created unbound first.
                    bind(java.net.InetSocketAddress(listenPort))
                }
                serverSocket = socket

                Log.d(TAG, "TCP 服务端已启动: port=$listenPort")

                while (scope?.isActive == true && isRunning) {
                    try {
                        // accept blocks this coroutine. When stop closes the server socket, accept
                        // throws. That exception is not logged because isRunning is already false,
                        // and the loop then exits.
                        val clientSocket = serverSocket?.accept() ?: break
                        val handler = ClientHandler(clientSocket)
                        handlers.add(handler)
                        // Each handler runs as a child of the server scope. Cancelling the scope
                        // does not interrupt a blocking readLine, so closing the socket in stop is
                        // what actually ends the handler.
                        launch {
                            handler.run()
                        }
                    } catch (e: Exception) {
                        if (isRunning) {
                            Log.e(TAG, "接受客户端连接失败", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "启动 TCP 服务端失败", e)
                isRunning = false
                listener?.onServerError("TCP 服务端启动失败: ${e.message}")
            }
        }

        return listenPort
    }

    /**
     * 停止 TCP 服务端
     */
    fun stop() {
        isRunning = false
        scope?.cancel()
        scope = null

        // Closing each socket unblocks the handler's readLine, which lets its finally block run.
        // The clients map is then emptied whether or not those finally blocks have run yet.
        for (handler in handlers) handler.close()
        clients.clear()

        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null

        Log.d(TAG, "TCP 服务端已停止")
    }

    /**
     * 广播消息给所有已连接的组员
     */
    fun broadcast(message: GroupMessage, excludeDeviceId: String? = null) {
        // The newline is the frame delimiter the receiver splits lines on. The message is encoded
        // once and the same bytes go to every target.
        val data = (SecureMessageCodec.INSTANCE.encodeForGroup(message, message.groupCode) + "\n").toByteArray(Charsets.UTF_8)
        Log.d(TAG, "广播消息: type=${message.type}, 目标客户端数=${clients.size}, 排除=$excludeDeviceId")
        for ((id, handler) in clients) {
            // If excludeDeviceId is null, the message goes to every registered client.
            if (id != excludeDeviceId) {
                handler.send(data)
            }
        }
    }

    /**
     * 发送消息给指定客户端
     */
    fun sendTo(clientId: String, message: GroupMessage) {
        val data = (SecureMessageCodec.INSTANCE.encodeForGroup(message, message.groupCode) + "\n").toByteArray(Charsets.UTF_8)
        // An ID with no registered handler is ignored without an error.
        clients[clientId]?.send(data)
    }

    /**
     * 获取监听端口
     */
    fun getPort(): Int = listenPort

    /**
     * 获取已连接客户端数量
     */
    fun getClientCount(): Int = clients.size

    /**
     * 更新小组口令
     */
    fun updateGroupCode(groupCode: String) {
        currentGroupCode = groupCode
    }

    /**
     * 查找可用端口（19527 起）
     */
    private fun findAvailablePort(): Int {
        // Each port is opened and closed immediately, and the first one that opens is used. If
        // none opens, the method falls back to the start of the range, and the later bind may then
        // fail.
        for (port in NetworkConstants.TCP_PORT_RANGE_START..NetworkConstants.TCP_PORT_RANGE_END) {
            try {
                ServerSocket(port).use { return it.localPort }
            } catch (_: Exception) {
                continue
            }
        }
        return NetworkConstants.TCP_PORT_RANGE_START
    }

    /**
     * 客户端连接处理器
     */
    inner class ClientHandler(
        private val socket: Socket
    ) {
        private var writer: BufferedWriter? = null
        private var reader: BufferedReader? = null
        private var clientId = ""
        private var clientName = ""

        /**
         * 发送字节数据给客户端
         */
        fun send(data: ByteArray) {
            try {
                writer?.let {
                    // Writes run on the caller's thread. A failed write is only logged and does
                    // not close the connection.
                    it.write(data.toString(Charsets.UTF_8))
                    it.flush()
                } ?: run {
                    Log.w(TAG, "send: writer 为 null, client=$clientName")
                }
            } catch (e: Exception) {
                Log.w(TAG, "send 失败: client=$clientName, error=${e.message}")
            }
        }

        /**
         * 关闭客户端连接
         */
        fun close() {
            try { writer?.close() } catch (_: Exception) {}
            try { reader?.close() } catch (_: Exception) {}
            try { socket.close() } catch (_: Exception) {}
        }

        /**
         * 客户端连接处理主循环
         * 在 finally 块中统一清理，确保异常断开也能正确触发 onClientDisconnected
         */
        suspend fun run() {
            try {
                // writer stays null until this point, so a send call that arrives earlier only
                // logs a warning.
                writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
                reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))

                while (scope?.isActive == true && isRunning) {
                    try {
                        // readLine returns null at end of stream, which ends the loop. An
                        // IOException, for example after close, also ends it.
                        val line = reader?.readLine() ?: break
                        if (line.isNotEmpty()) {
                            // Lines that cannot be decoded with the current group code are
                            // skipped, and the connection stays unregistered until a decodable
                            // line arrives.
                            val message = SecureMessageCodec.INSTANCE.decodeForGroup(line, currentGroupCode) ?: continue
                            
                            // Registration happens only on the first decoded message, and
                            // fromDeviceId is not checked on later lines. Example: if device A
                            // connects twice, the second handler's put returns the first handler,
                            // which is then closed. The first handler's conditional remove fails,
                            // so no disconnect callback fires for A.
                            if (clientId.isEmpty()) {
                                clientId = message.fromDeviceId
                                clientName = message.fromDeviceName
                                // 关闭同 deviceId 的旧连接
                                val oldHandler = clients.put(clientId, this@ClientHandler)
                                if (oldHandler != null) {
                                    Log.w(TAG, "设备 $clientName ($clientId) 已存在旧连接，关闭旧连接，接受新连接")
                                    oldHandler.close()
                                }
                                clients[clientId] = this@ClientHandler
                                Log.d(TAG, "客户端已连接: $clientName ($clientId)")
                                listener?.onClientConnected(clientId, clientName)
                            }
                            
                            // Every decoded message is passed on, including the first one that
                            // registered the client.
                            listener?.onMessageReceived(clientId, message)
                        }
                    } catch (e: IOException) {
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "客户端处理异常", e)
            } finally {
                // Closing first releases the streams and socket, even when this handler already
                // closed itself because of a replacement or stop.
                close()
                handlers.remove(this@ClientHandler)
                if (clientId.isNotEmpty()) {
                    // 仅当 map 中的 handler 仍为自身时才移除并通知
                    // 防止旧 handler 清理时误删新 handler（重连场景）
                    val wasRemoved = clients.remove(clientId, this@ClientHandler)
                    if (wasRemoved) {
                        listener?.onClientDisconnected(clientId)
                    }
                    Log.d(TAG, "客户端已断开: $clientName ($clientId)")
                }
            }
        }
    }
}
