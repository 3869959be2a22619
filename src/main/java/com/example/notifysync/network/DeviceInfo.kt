/*
 * Immutable snapshot of a peer device: identity, TCP endpoint, screen state and latest
 * notification summary.
 */
package com.example.notifysync.network

data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val ipAddress: String,
    val tcpPort: Int,
    val screenOn: Boolean,
    val hasNewNotification: Boolean = false,
    val lastNotificationSummary: String = ""
)
