/*
 * Runs a foreground service that owns one MqttManager and shows its state in an ongoing
 * low-priority notification. onCreate creates the channel and calls startForeground. The first
 * onStartCommand creates and starts the manager and subscribes two StatusObserver instances to its
 * state. Later starts only reload settings and try to restore the session. onDestroy unsubscribes
 * the observers, stops the manager and clears running.
 */
package com.example.notifysync.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.notifysync.R
import com.example.notifysync.ui.MainActivity
import app.mqtt.MqttManager
import app.mqtt.StatusObserver

/**
 * 主前台服务（MQTT 模式）
 */
class MainForegroundService : Service() {

    val logTag = "MainForegroundService"
    /**
     * Notification body text; buildNotification reads it when called, so showNotification must run
     * after it changes for the visible text to update.
     */
    @JvmField var deviceStatus: String = "暂无在线设备"
    var devicesObserver: StatusObserver? = null
    var connectionObserver: StatusObserver? = null
    var mqttManager: MqttManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // Set first so running reads true from creation onward; onDestroy resets it.
        running = true

        // This channel id must match the one in buildNotification, and the channel must exist
        // before startForeground posts to it.
        val channel = NotificationChannel(
            "notifysync_foreground",
            getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.service_channel_description)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        // showNotification reuses id 1001, so updates replace this notification instead of adding
        // a second one.
        startForeground(1001, buildNotification())
        Log.d(logTag, "前台服务已创建")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val existing = mqttManager
        // A non-null manager means a repeated start, so the existing manager is reused rather than
        // created and subscribed again.
        if (existing != null) {
            Log.d(logTag, "前台服务收到重复启动，复用现有 MQTT 管理器")
            showNotification()

            // Reload settings from the stored configuration.
            mqttManager?.loadSettings()

            mqttManager?.tryRestoreSession("service duplicate start")
            return START_STICKY
        }

        mqttManager = MqttManager(this)
        mqttManager?.start()

        devicesObserver?.let { mqttManager?.publicDevicesState?.removeObserver(it) }
        connectionObserver?.let { mqttManager?.publicConnectionState?.removeObserver(it) }

        // 创建观察者并订阅 MQTT 管理器状态变化
        devicesObserver = StatusObserver(this, 0)
        connectionObserver = StatusObserver(this, 1)

        // The not-null assertions hold because both observers were assigned just above.
        mqttManager?.publicDevicesState?.observeForever(devicesObserver!!)
        mqttManager?.publicConnectionState?.observeForever(connectionObserver!!)

        showNotification()
        Log.d(logTag, "前台服务已启动 (MQTT 模式)")

        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(logTag, "前台服务 onDestroy()，准备停止 MQTT 管理器")
        super.onDestroy()

        // The observers are detached before the manager is stopped and dropped.
        devicesObserver?.let { mqttManager?.publicDevicesState?.removeObserver(it) }
        connectionObserver?.let { mqttManager?.publicConnectionState?.removeObserver(it) }
        devicesObserver = null
        connectionObserver = null

        mqttManager?.stop()

        mqttManager = null
        running = false
        Log.d(logTag, "前台服务已销毁")
    }

    fun showNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(1001, buildNotification())
    }

    fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild update the same
        // PendingIntent that opens MainActivity.
        val pendingIntent = android.app.PendingIntent.getActivity(
            this, 0, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val title = getString(R.string.status_mqtt_label)
        val text = deviceStatus

        return NotificationCompat.Builder(this, "notifysync_foreground")
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(text)
            )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        /**
         * Static flag, true between onCreate and onDestroy.
         */
        @JvmField
        var running = false
    }
}
