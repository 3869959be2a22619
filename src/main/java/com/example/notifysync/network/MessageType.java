/*
 * Enumerates the message kinds that the network protocol exchanges between devices.
 */
package com.example.notifysync.network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 消息类型枚举
 */
public enum MessageType {
    /** 局域网设备发现请求 */
    DISCOVERY_REQUEST,

    /** 局域网设备发现响应 */
    DISCOVERY_RESPONSE,

    /** 通知转发消息 */
    NOTIFICATION,

    /** 电话通知消息 */
    PHONE_CALL,

    /** 低电量警告 */
    LOW_BATTERY,

    /** 心跳包 */
    HEARTBEAT,

    /** 设备信息同步 */
    DEVICE_INFO,

    /** 请求状态同步 */
    STATE_SYNC_REQUEST;

    private static final EnumEntries<MessageType> $ENTRIES;

    static {
        // Built once at class load from values(), which returns a fresh array copy on every call,
        // so getEntries hands out this same list each time.
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<MessageType> getEntries() {
        return $ENTRIES;
    }
}
