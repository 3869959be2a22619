/*
 * Builds the `GroupMessage` for each message type and converts messages and `DeviceInfo` objects
 * to and from JSON through one shared Gson instance. Every builder stamps the sender's id, name,
 * group code and screen state, then adds the fields that its type needs, mostly as a string-keyed
 * payload map. Parsing goes the other way and returns null for input that Gson cannot read, so
 * callers check for null and never catch exceptions.
 */
package com.example.notifysync.network

import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator

/**
 * TCP 消息序列化/反序列化工具类
 *
 * 统一处理所有消息的创建和解析。
 */
object MessageProtocol {

    /**
     * A single Gson instance is shared by every call in this object; Gson instances are
     * thread-safe. Messages and device infos are created through their constructors, so a field
     * missing from the JSON keeps its declared default.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(GroupMessage::class.java, InstanceCreator { GroupMessage(MessageType.HEARTBEAT, "", "", "") })
        .registerTypeAdapter(DeviceInfo::class.java, InstanceCreator { DeviceInfo("", "", "", 0, false) })
        .create()

    /**
     * 序列化消息为 JSON 字符串
     */
    fun serialize(message: GroupMessage): String {
        // Fields and payload entries are written under their Kotlin property names and map keys,
        // so the sender and the receiver must agree on those keys.
        return gson.toJson(message)
    }

    /**
     * 从 JSON 字符串反序列化消息
     */
    fun deserialize(json: String): GroupMessage? {
        // Any failure, including malformed JSON or a value of the wrong type, becomes null, so one
        // bad line from the network cannot throw into the caller.
        return try {
            gson.fromJson(json, GroupMessage::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 创建通知中继消息
     *
     * @param isPhoneCall 为 true 时消息类型为 PHONE_CALL，否则为 NOTIFICATION
     */
    fun createNotification(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean,
        packageName: String,
        title: String,
        content: String,
        timestamp: Long,
        isPhoneCall: Boolean = false
    ): GroupMessage {
        // A batteryLevel of -1 with isCharging false is the "no battery data" default used by
        // every builder except createLowBatteryNotification and createStateSyncRequest.
        return GroupMessage(
            type = if (isPhoneCall) MessageType.PHONE_CALL else MessageType.NOTIFICATION,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = -1,
            isCharging = false,
            payload = mapOf(
                "packageName" to packageName,
                "title" to title,
                "content" to content,
                "timestamp" to timestamp
            )
        )
    }

    /**
     * 创建低电量提醒消息
     *
     * @param batteryLevel 电量百分比
     * @param timestamp 触发时间戳
     */
    fun createLowBatteryNotification(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean,
        batteryLevel: Int,
        timestamp: Long
    ): GroupMessage {
        // Only this builder puts the battery level in two places, the message field and the
        // payload, while isCharging is always false. For a device named "Tab" at 15, the content
        // reads "Tab 当前电量 15%，请及时充电".
        return GroupMessage(
            type = MessageType.LOW_BATTERY,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = batteryLevel,
            isCharging = false,
            payload = mapOf(
                "packageName" to "system.battery",
                "title" to "低电量提醒",
                "content" to "$deviceName 当前电量 $batteryLevel%，请及时充电",
                "timestamp" to timestamp,
                "batteryLevel" to batteryLevel
            )
        )
    }

    /**
     * 创建状态同步请求消息
     */
    fun createStateSyncRequest(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean,
        batteryLevel: Int = -1,
        isCharging: Boolean = false
    ): GroupMessage {
        // No payload is passed, so the message keeps GroupMessage's default payload. Battery level
        // and charging state pass straight through, and when the caller omits them they fall back
        // to -1 and false.
        return GroupMessage(
            type = MessageType.STATE_SYNC_REQUEST,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = batteryLevel,
            isCharging = isCharging
        )
    }

    /**
     * 创建设备信息消息（含完整设备列表）
     */
    fun createDeviceInfo(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean,
        membersJson: String
    ): GroupMessage {
        // The member list arrives as a JSON string and is stored under "membersJson" as a plain
        // string. Serializing the message therefore escapes it inside the outer JSON, and the
        // receiver must parse that string a second time.
        return GroupMessage(
            type = MessageType.DEVICE_INFO,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = -1,
            isCharging = false,
            payload = mapOf("membersJson" to membersJson)
        )
    }

    /**
     * 创建设备发现请求
     */
    fun createDiscoveryRequest(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean
    ): GroupMessage {
        // Has the same fields as a heartbeat and no payload, so the message type alone tells the
        // two apart.
        return GroupMessage(
            type = MessageType.DISCOVERY_REQUEST,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = -1,
            isCharging = false
        )
    }

    /**
     * 创建设备发现响应（包含本机信息）
     */
    fun createDiscoveryResponse(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean,
        ipAddress: String,
        tcpPort: Int
    ): GroupMessage {
        // The responder sends its own address and port so that the requester can open a TCP
        // connection to it. The port stays an Int in the map.
        return GroupMessage(
            type = MessageType.DISCOVERY_RESPONSE,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = -1,
            isCharging = false,
            payload = mapOf(
                "ipAddress" to ipAddress,
                "tcpPort" to tcpPort
            )
        )
    }

    /**
     * 创建心跳通信
     */
    fun createHeartbeat(
        deviceId: String,
        deviceName: String,
        groupCode: String,
        screenOn: Boolean
    ): GroupMessage {
        // TcpClient sends this both as the first message after connecting and on every heartbeat
        // tick.
        return GroupMessage(
            type = MessageType.HEARTBEAT,
            fromDeviceId = deviceId,
            fromDeviceName = deviceName,
            groupCode = groupCode,
            screenOn = screenOn,
            batteryLevel = -1,
            isCharging = false
        )
    }

    /**
     * 序列化设备列表信息（用于 DEVICE_INFO）
     */
    fun serializeDeviceInfo(info: DeviceInfo): String {
        // Serializes one DeviceInfo by itself, outside any GroupMessage.
        return gson.toJson(info)
    }

    /**
     * 从 payload 中解析 DeviceInfo
     */
    fun deserializeDeviceInfo(json: String): DeviceInfo? {
        return try {
            // Missing fields keep the defaults from the registered instance creator, and any parse
            // error yields null.
            gson.fromJson(json, DeviceInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
