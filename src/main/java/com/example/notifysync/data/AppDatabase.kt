/*
 * Room entry point with one entity, schema version 1 and no exported schema; notificationDao is
 * the only way to the table.
 */
package com.example.notifysync.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database holding the `notifications` table. Room builds it through AppDatabase_Impl.
 */
@Database(entities = [NotificationEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao
}
