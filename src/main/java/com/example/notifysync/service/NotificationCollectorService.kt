/*
 * Receives every posted status bar notification and drops those from this app or from packages
 * outside the stored forwarding set. It reads the title and body text from the extras and logs
 * each kept notification as a local row through the repository. When the MQTT manager exists and
 * has joined a group with a non-blank code, the same data is built into a protocol message. That
 * message is encoded for the group and published on the topic notifysync/<groupCode>/notification,
 * with a phone-call flag when the package is one of the phone packages.
 */
package com.example.notifysync.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.mqtt.MqttManager
import com.example.notifysync.data.AppForwardingStore
import com.example.notifysync.data.DeviceRepository
import com.example.notifysync.data.NotificationEntity
import com.example.notifysync.network.MessageProtocol
import com.example.notifysync.network.NetworkConstants
import com.example.notifysync.network.SecureMessageCodec

/**
 * 通知监听服务：收集用户选中应用的通知，记入本机日志并转发给组内设备。
 *
 * This app's own notifications and apps not picked in AppForwardSettingsActivity are ignored.
 * Notifications of NetworkConstants' phone packages travel as PHONE_CALL.
 */
class NotificationCollectorService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        // The selection is read from preferences for every notification, so a change in the picker
        // applies to the next notification without restarting the service.
        if (pkg == packageName || pkg !in AppForwardingStore.getSelectedPackages(this)) {
            return
        }
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        // The expanded text is the full message where the app gives one.
        val content = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: ""
        // Read once here. A null manager still lets the local row be written, with an empty
        // deviceId, and skips the publish.
        val manager = MqttManager.instance

        // Local rows carry no source name; the log shows them as this device.
        DeviceRepository.getInstance(this).insertNotification(
            NotificationEntity(
                deviceId = manager?.deviceId ?: "",
                packageName = pkg,
                title = title,
                content = content,
                timestamp = sbn.postTime,
                isRemote = false,
                notificationId = sbn.id.toLong()
            )
        )

        if (manager != null && manager.joinedGroup && manager.groupCode.isNotBlank()) {
            val groupCode = manager.groupCode
            val message = MessageProtocol.createNotification(
                manager.deviceId,
                manager.deviceName,
                groupCode,
                manager.screenOn,
                pkg,
                title,
                content,
                sbn.postTime,
                NetworkConstants.INSTANCE.getPHONE_PACKAGES().contains(pkg)
            )
            manager.publish(
                "notifysync/$groupCode/notification",
                SecureMessageCodec.INSTANCE.encodeForGroup(message, groupCode)
            )
        }
    }
}
