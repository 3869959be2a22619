/*
 * Immutable group message: a MessageType, sender identity, group code, screen and charging status,
 * and a string-keyed payload map.
 */
package com.example.notifysync.network

data class GroupMessage(
    val type: MessageType,
    val fromDeviceId: String,
    val fromDeviceName: String,
    val groupCode: String,
    val screenOn: Boolean = true,
    val batteryLevel: Int = -1,
    val isCharging: Boolean = false,
    val payload: Map<String, Any> = emptyMap()
)
