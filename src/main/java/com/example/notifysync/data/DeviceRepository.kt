/*
 * Wraps one Room database and its notification DAO behind a single repository for each
 * Application. Reads are LiveData queries created once and handed out as the same objects. Each
 * write or delete is launched on an IO scope and returns at once, so callers get no completion
 * signal and see the change only when the LiveData emits.
 */
package com.example.notifysync.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's single access point to the notification and connection log table. Writes run on an IO
 * scope, so callers on any thread (Java included) call them as plain functions.
 */
class DeviceRepository private constructor(private val application: Context) {

    private val dao: NotificationDao = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "notifysync.db"
    ).build().notificationDao()

    /**
     * SupervisorJob keeps the scope alive after one launched write throws, so later writes still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Created once, so removeObserver reaches the same LiveData that observe was given.
    private val localNotifications = dao.getLocalNotifications()
    private val remoteNotifications = dao.getRemoteNotifications()
    private val connectionLogs = dao.getConnectionLogs()

    fun getLocalNotifications(): LiveData<List<NotificationEntity>> = localNotifications

    fun getRemoteNotifications(): LiveData<List<NotificationEntity>> = remoteNotifications

    fun getConnectionLogs(): LiveData<List<NotificationEntity>> = connectionLogs

    fun insertNotification(entity: NotificationEntity) {
        // The row is not written yet when this returns; observers of the matching LiveData query
        // see it on their next emission.
        scope.launch { dao.insert(entity) }
    }

    fun deleteLocalNotifications() {
        scope.launch { dao.deleteLocalNotifications() }
    }

    fun deleteRemoteNotifications() {
        scope.launch { dao.deleteRemoteNotifications() }
    }

    fun deleteConnectionLogs() {
        scope.launch { dao.deleteConnectionLogs() }
    }

    companion object {
        @Volatile
        private var instance: DeviceRepository? = null

        // One per application: a new Application (as each Robolectric test has) gets its own.
        fun getInstance(context: Context): DeviceRepository = synchronized(this) {
            // The cache is keyed by the application context, so an Activity or Service that is
            // passed in is never held by the repository.
            val app = context.applicationContext
            instance?.takeIf { it.application === app } ?: DeviceRepository(app).also { instance = it }
        }
    }
}
