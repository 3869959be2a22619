/*
 * Holds fixed settings for device networking: a TCP port range, a UDP multicast group, timings for
 * discovery, reconnect and heartbeat, and a message size cap. It also holds the package-name sets
 * that decide which apps' notifications are forwarded. The 15000 ms heartbeat timeout equals three
 * 5000 ms heartbeat intervals. Constants are static, and the three package sets are reached
 * through getters on the single INSTANCE. The whitelist is the union of a chat-app set with the
 * phone and SMS sets.
 */
package com.example.notifysync.network;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * 网络通信常量配置
 */
public final class NetworkConstants {
    /**
     * The single shared instance, since the constructor is private; it exists so callers can reach
     * the package sets through the instance getters.
     */
    public static final NetworkConstants INSTANCE = new NetworkConstants();

    private NetworkConstants() {
    }

    /**
     * TCP服务器端口范围
     */
    public static final int TCP_PORT_RANGE_START = 19527;
    public static final int TCP_PORT_RANGE_END = 19537;

    /**
     * UDP组播地址和端口
     */
    public static final String MULTICAST_ADDRESS = "230.55.66.77";
    public static final int MULTICAST_PORT = 9528;

    /**
     * 设备发现超时（毫秒）
     */
    public static final long DISCOVERY_TIMEOUT_MS = 2000;

    /**
     * 重连间隔（毫秒）
     */
    public static final long RECONNECT_DELAY_MS = 3000;

    /**
     * 心跳间隔（毫秒）
     */
    public static final long HEARTBEAT_INTERVAL_MS = 5000;

    /**
     * 心跳超时（毫秒）
     */
    public static final long HEARTBEAT_TIMEOUT_MS = 15000;

    /**
     * 最大消息长度（字节）
     */
    public static final int MAX_MESSAGE_LENGTH = 64 * 1024; // 64KB

    // ==================== 通知白名单 ====================

    /** 电话拨号类应用包名 */
    private static final Set<String> PHONE_PACKAGES = SetsKt.setOf(
            "com.android.phone",
            "com.android.dialer",
            "com.google.android.dialer",
            "com.android.incallui",
            "com.android.server.telecom",
            "com.android.telecom",
            // 厂商适配（华为、荣耀、OPPO、vivo、三星等）
            "com.samsung.android.dialer",
            "com.samsung.android.incallui",
            "com.samsung.android.app.telephonyui",
            "com.oneplus.dialer",
            "com.coloros.dialer",
            "com.heytap.dialer",
            "com.oplus.dialer",
            "com.android.contacts",
            "com.oppo.dialer",
            "com.vivo.dialer",
            "com.iqoo.contacts",
            "com.huawei.contacts",
            "com.huawei.phone",
            "com.huawei.dialer",
            "com.hihonor.contacts",
            "com.hihonor.phone",
            "com.hihonor.dialer",
            "com.meizu.dialer",
            "com.meizu.contacts",
            "cn.nubia.dialer",
            "cn.nubia.contacts",
            "com.smartisanos.phone",
            "com.smartisanos.contacts"
    );

    /** 短信类应用包名 */
    private static final Set<String> SMS_PACKAGES = SetsKt.setOf(
            "com.android.mms",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.samsung.android.app.telephonyui",
            "com.oneplus.mms",
            "com.coloros.mms",
            "com.heytap.mms",
            "com.oplus.mms",
            "com.oppo.mms",
            "com.vivo.mms",
            "com.iqoo.message",
            "com.huawei.message",
            "com.hihonor.message",
            "com.meizu.mms",
            "cn.nubia.mms",
            "com.smartisanos.mms"
    );

    /** 通知白名单：常用通讯应用 + 电话类应用 + 短信类应用 */
    private static final Set<String> NOTIFICATION_WHITELIST = SetsKt.plus(
            SetsKt.plus(
                    SetsKt.setOf(
                            "com.tencent.mm",
                            "com.tencent.mobileqq",
                            "com.tencent.wework",
                            "com.alibaba.android.rimet",
                            "com.ss.android.lark"
                    ),
                    PHONE_PACKAGES
            ),
            SMS_PACKAGES
    );

    /**
     * Holds the five chat packages plus every phone and SMS package; one package appears in both
     * the phone and SMS sets, and the union keeps it only once.
     */
    public final Set<String> getNOTIFICATION_WHITELIST() {
        return NOTIFICATION_WHITELIST;
    }

    /**
     * Returns the same set object on each call, as do the other two getters, so all callers share
     * it.
     */
    public final Set<String> getPHONE_PACKAGES() {
        return PHONE_PACKAGES;
    }

    public final Set<String> getSMS_PACKAGES() {
        return SMS_PACKAGES;
    }
}
