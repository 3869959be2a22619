/*
 * Declares the Room queries over the single notifications table. That table holds notification
 * rows and connection logs, told apart by logType, and the notification rows are split into local
 * and remote by isRemote. Each suspend method runs one statement, and the delete methods return
 * the number of rows removed. The LiveData queries emit again, newest first, whenever the table
 * changes.
 */
package com.example.notifysync.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Access to the `notifications` table (notification rows and connection logs). The implementation
 * is NotificationDao_Impl.
 */
@Dao
interface NotificationDao {

    /**
     * With ABORT, a row whose key clashes with an existing row makes the insert throw instead of
     * replacing that row. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(notification: NotificationEntity): Long

    @Query("UPDATE notifications SET isRead = 1 WHERE notificationId = ? AND deviceId = ?")
    suspend fun markAsRead(deviceId: String, notifId: Long)

    /**
     * Deletes by timestamp alone, across all devices and log types; before must be in the same
     * unit as the stored timestamps.
     */
    @Query("DELETE FROM notifications WHERE timestamp < ?")
    suspend fun deleteOlderThan(before: Long): Int

    @Query("DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 0")
    suspend fun deleteLocalNotifications(): Int

    @Query("DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 1")
    suspend fun deleteRemoteNotifications(): Int

    @Query("DELETE FROM notifications WHERE logType = 'connection'")
    suspend fun deleteConnectionLogs(): Int

    @Query("DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 1 AND packageName = ? AND deviceId = ?")
    suspend fun deleteRemoteNotificationsByPackageAndDevice(packageName: String, deviceId: String): Int

    @Query("DELETE FROM notifications")
    suspend fun deleteAll(): Int

    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    fun getAll(): LiveData<List<NotificationEntity>>

    @Query("SELECT COUNT(*) FROM notifications WHERE isRead = 0 AND deviceId = ?")
    suspend fun getUnreadCount(deviceId: String): Int

    @Query("SELECT * FROM notifications WHERE isRead = 0 AND deviceId = ? ORDER BY timestamp DESC")
    suspend fun getUnreadByDevice(deviceId: String): List<NotificationEntity>

    @Query("SELECT * FROM notifications WHERE logType = 'notification' AND isRemote = 1 ORDER BY timestamp DESC")
    fun getRemoteNotifications(): LiveData<List<NotificationEntity>>

    @Query("SELECT * FROM notifications WHERE logType = 'connection' ORDER BY timestamp DESC")
    fun getConnectionLogs(): LiveData<List<NotificationEntity>>

    @Query("SELECT * FROM notifications WHERE logType = 'notification' AND isRemote = 0 ORDER BY timestamp DESC")
    fun getLocalNotifications(): LiveData<List<NotificationEntity>>

    @Query("SELECT * FROM notifications WHERE isRead = 0 ORDER BY timestamp DESC")
    suspend fun getAllUnread(): List<NotificationEntity>

    /**
     * MAX over no rows gives SQL NULL, so a device with no rows yields null rather than zero.
     */
    @Query("SELECT MAX(notificationId) FROM notifications WHERE deviceId = ?")
    suspend fun getLastNotificationId(deviceId: String): Long?
}
