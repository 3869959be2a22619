/*
 * Room entity for one row of the notifications table; leaving id at 0 lets Room assign the key on
 * insert.
 */
package com.example.notifysync.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val deviceId: String,
    val sourceDeviceName: String = "",
    val packageName: String,
    val title: String,
    val content: String,
    val timestamp: Long,
    val logType: String = LOG_TYPE_NOTIFICATION,
    val urgency: Int = 0,
    val isRead: Boolean = false,
    val isRemote: Boolean = false,
    val notificationId: Long = 0
) {
    /**
     * Values stored in logType; a row is the notification kind unless another is given.
     */
    companion object {
        const val LOG_TYPE_NOTIFICATION = "notification"
        const val LOG_TYPE_CONNECTION = "connection"
    }
}
