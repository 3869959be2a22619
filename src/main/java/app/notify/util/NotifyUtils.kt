/*
 * Gathers Android helper functions for checking and opening the settings an app needs to keep
 * reading notifications in the background. The checks cover the notification listener, battery
 * optimization, background restriction, auto-start and runtime permissions. Each settings launcher
 * falls back to the app details page when its intent cannot start. Daily reminders go from
 * nextTriggerTime, which picks the next aligned slot inside a daily minute window, to
 * scheduleNextReminder. That function arms an alarm through reminderPendingIntent, or calls
 * cancelReminder, which rebuilds the same PendingIntent so the alarm can be matched. The remaining
 * functions are independent helpers for manifest parent-activity lookup, coroutine contexts,
 * failures, ranges, builders and view search, and none of them keeps state of its own.
 */
@file:JvmName("NotifyUtils")

package app.notify.util

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.reminder.DailyReminderItem
import builders.BuildableMap
import builders.BuildableSet
import com.example.notifysync.data.AppForwardingStore
import com.example.notifysync.receiver.BootReceiver
import com.example.notifysync.receiver.DailyReminderReceiver
import futures.Listener
import futures.PendingFuture
import futures.Waiter
import platform.SdkIntHolder
import reflection.SuppressedMethodHolder
import results.Failure
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.Pair as PermissionGuide

/**
 * Returns the continuation wrapped by the context's continuation interceptor, or the receiver
 * itself when the context has none.
 */
fun Continuation<Any?>.unwrapIntercepted(): Continuation<Any?> = intercepted()

fun Context.isBatteryOptimizationIgnored(): Boolean {
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(packageName)
}

/**
 * 检查通知访问权限是否已开启
 */
fun Context.isNotificationListenerEnabled(): Boolean {
    // The listener is named by its class string, not a class reference, and compared in its
    // flattened "package/class" form.
    val componentName = ComponentName(this, "com.example.notifysync.service.NotificationCollectorService")
    val enabledListeners = Settings.Secure.getString(
        contentResolver,
        "enabled_notification_listeners"
    )
    // The secure setting holds every enabled listener in one string, so a substring test is used;
    // a null setting counts as not enabled.
    return enabledListeners?.contains(componentName.flattenToString()) == true
}

/**
 * 直接打开应用通知设置
 */
fun Context.openNotificationSettings() {
    // Any exception from starting the activity, such as no activity handling the action, lands in
    // the catch block.
    try {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            // NEW_TASK is required because the receiver may be a non-Activity Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    } catch (e: Exception) {
        // 打开失败时降级到应用详情
        openAppDetailsSettings()
    }
}

/**
 * 打开应用详情页
 */
fun Context.openAppDetailsSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:$packageName")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}

/**
 * Does nothing when the app is already exempt. Unlike the Context variants, it has no catch block,
 * so a failure from startActivity reaches the caller.
 */
fun requestIgnoreBatteryOptimization(activity: Activity) {
    if (!activity.isBatteryOptimizationIgnored()) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.startActivity(intent)
    }
}

fun getManufacturer(): String = Build.MANUFACTURER.lowercase()

/**
 * Returns a (title, message) pair for the first manufacturer group whose name substring matches,
 * checked top to bottom, or null for any other manufacturer.
 */
fun getVendorPermissionGuide(): PermissionGuide<String, String>? {
    return when {
        getManufacturer().contains("oppo") ||
            getManufacturer().contains("realme") ||
            getManufacturer().contains("oneplus") -> {
            PermissionGuide(
                "OPPO后台权限",
                "OPPO手机需要在「手机管家 > 应用启动管理」中允许本应用自启动和后台运行，否则锁屏后可能无法接收通知。"
            )
        }
        getManufacturer().contains("vivo") -> {
            PermissionGuide(
                "VIVO后台权限",
                "VIVO手机需要在「i管家 > 应用管理 > 权限管理 > 自启动」中允许本应用自启动，否则锁屏后可能无法接收通知。"
            )
        }
        getManufacturer().contains("xiaomi") ||
            getManufacturer().contains("redmi") ||
            getManufacturer().contains("poco") -> {
            PermissionGuide(
                "小米后台权限",
                "小米手机需要在「手机管家 > 应用管理 > 权限 > 自启动」中允许本应用自启动，并在「电池优化」中选择「无限制」，否则锁屏后可能无法接收通知。"
            )
        }
        getManufacturer().contains("huawei") ||
            getManufacturer().contains("honor") -> {
            PermissionGuide(
                "华为后台权限",
                "华为手机需要在「手机管家 > 应用启动管理」中将本应用设为「手动管理」并开启所有选项，否则锁屏后可能无法接收通知。"
            )
        }
        else -> null
    }
}

/**
 * 是否已选择要转发通知的应用
 */
fun Context.hasForwardApps(): Boolean = AppForwardingStore.getSelectedPackages(this).isNotEmpty()

/**
 * 系统是否允许后台运行（API 28 起用户可在应用信息中限制后台活动）
 */
fun Context.isBackgroundRunAllowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
        !(getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted

/**
 * 自启动是否允许：小米读取其自启动权限（AppOps 10008），其他系统看开机广播接收器是否启用
 */
fun Context.isAutoStartEnabled(): Boolean {
    val manufacturer = getManufacturer()
    // For this manufacturer group the result comes only from the reflected AppOps check, and the
    // boot-receiver check below is skipped.
    if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
        return try {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Looks up checkOpNoThrow(int, int, String) by reflection; if the lookup or the invoke
            // throws, the catch block returns false.
            val checkOp = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
            )
            checkOp.invoke(appOps, 10008, applicationInfo.uid, packageName) == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            // 读取不到时按未开启处理
            false
        }
    }
    val bootReceiver = ComponentName(this, BootReceiver::class.java)
    // Only an explicit DISABLED state counts as off, so the DEFAULT state, which follows the
    // manifest, reads as enabled.
    return packageManager.getComponentEnabledSetting(bootReceiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
}

/**
 * 打开通知使用权（通知监听）设置
 */
fun Context.openListenerSettings() {
    try {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    } catch (e: Exception) {
        openAppDetailsSettings()
    }
}

/**
 * 打开后台运行设置：未忽略电池优化时请求忽略，否则打开应用详情页（后台限制在其中设置）
 */
fun Context.openBackgroundSettings() {
    // The exemption request screen is only useful while the app is not yet exempt; otherwise the
    // details page is the place to change background limits.
    if (isBatteryOptimizationIgnored()) {
        openAppDetailsSettings()
        return
    }
    try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    } catch (e: Exception) {
        openAppDetailsSettings()
    }
}

/**
 * 打开厂商的自启动管理页，没有或打不开时降级到应用详情
 */
fun Context.openAutoStartSettings() {
    val manufacturer = getManufacturer()
    // Maps each manufacturer group to an explicit activity in another package. Unknown
    // manufacturers get null and go straight to the details page.
    val component = when {
        manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") ->
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        manufacturer.contains("vivo") ->
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") ->
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        manufacturer.contains("huawei") || manufacturer.contains("honor") ->
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        else -> null
    }
    if (component == null) {
        openAppDetailsSettings()
        return
    }
    try {
        // An explicit component that is missing on this device throws, and the catch block then
        // falls back to the details page.
        startActivity(Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        openAppDetailsSettings()
    }
}

/**
 * 当前应用是否在清单中声明了查询所有已安装包权限（API 30 以下始终返回 true）。
 */
fun Context.hasQueryAllPackagesPermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
    // This reads what the manifest requests, not what is granted. A null requestedPermissions
    // array, meaning none are declared, becomes an empty list and the function returns false.
    val requestedPermissions = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
        ).requestedPermissions
    } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    })?.toList().orEmpty()
    return "android.permission.QUERY_ALL_PACKAGES" in requestedPermissions
}

/**
 * 检查 POST_NOTIFICATIONS 权限（API 33+）。
 */
fun Context.canPostNotifications(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

/**
 * Unlike canPostNotifications, this has no SDK shortcut and always asks ContextCompat.
 */
fun Context.hasReadPhoneStatePermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED

fun Context.hasReadSmsPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_SMS
    ) == PackageManager.PERMISSION_GRANTED

/**
 * 获取父 Activity 的 Intent，优先使用系统提供的结果，否则读取清单配置。
 */
fun findParentActivityIntent(activity: Activity): Intent? {
    // The platform's own resolution wins; the manifest is read only when it returns null.
    val intent = activity.parentActivityIntent
    if (intent != null) {
        return intent
    }
    val parentName = try {
        getParentActivityName(activity, activity.componentName)
    } catch (e: PackageManager.NameNotFoundException) {
        // A missing entry for the activity's own component is turned into an unchecked
        // IllegalArgumentException.
        throw IllegalArgumentException(e)
    }
    if (parentName == null) {
        return null
    }
    val target = ComponentName(activity, parentName)
    return try {
        // If the parent itself declares no parent, it is treated as a task root and started with
        // ACTION_MAIN and CATEGORY_LAUNCHER; otherwise a plain explicit intent is built.
        if (getParentActivityName(activity, target) == null) Intent.makeMainActivity(target)
        else Intent().setComponent(target)
    } catch (e: PackageManager.NameNotFoundException) {
        // A parent name that does not resolve is logged and yields null instead of throwing.
        Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '$parentName' in manifest")
        null
    }
}

/**
 * Same parent-or-main rule as findParentActivityIntent, but the target uses the given component's
 * package, and NameNotFoundException propagates to the caller.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun getParentActivityIntent(activity: Activity, componentName: ComponentName): Intent? {
    val parentName = getParentActivityName(activity, componentName) ?: return null
    val target = ComponentName(componentName.packageName, parentName)
    return if (getParentActivityName(activity, target) == null) Intent.makeMainActivity(target)
    else Intent().setComponent(target)
}

/**
 * 读取清单中声明的父 Activity 名称，以 '.' 开头时补全包名。
 */
@Throws(PackageManager.NameNotFoundException::class)
fun getParentActivityName(activity: Activity, componentName: ComponentName): String? {
    val activityInfo = activity.packageManager
        .getActivityInfo(componentName, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 269222528 else 787072)
    // The manifest parentActivityName attribute takes priority over the support-library meta-data
    // key.
    val parentActivityName = activityInfo.parentActivityName
    if (parentActivityName != null) {
        return parentActivityName
    }
    val metaData = activityInfo.metaData ?: return null
    val parentName = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
    // A relative name is completed with the activity's package: ".Main" becomes "<package>.Main",
    // while a fully qualified name is returned as is.
    return if (parentName[0] == '.') activity.packageName + parentName else parentName
}

fun Any?.throwIfFailure() {
    // Works on any value; only a Failure rethrows its stored exception, and anything else returns
    // normally.
    if (this is Failure) throw exception
}

fun createFailure(exception: Throwable): Failure = Failure(exception)

fun Throwable.addSuppressedCompat(exception: Throwable) {
    // Self-suppression is skipped because Throwable.addSuppressed rejects adding a throwable to
    // itself.
    if (this !== exception) {
        val sdkInt = SdkIntHolder.sdkInt
        // A null SDK value takes the direct addSuppressed branch. On the reflective path, a null
        // method means nothing is recorded.
        if (sdkInt != null && sdkInt < Build.VERSION_CODES.KITKAT) {
            // 旧系统通过反射调用 addSuppressed
            SuppressedMethodHolder.method?.invoke(this, exception)
        } else {
            addSuppressed(exception)
        }
    }
}

/**
 * The list is fixed-size and immutable and holds exactly one element.
 */
fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/**
 * A single element is its own whole context: removing its own key leaves the empty context, and
 * any other key leaves it unchanged.
 */
fun CoroutineContext.Element.minusElementKey(key: CoroutineContext.Key<*>): CoroutineContext =
    if (this.key == key) EmptyCoroutineContext else this

fun CoroutineContext.Element.getByKey(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    if (this.key == key) this else null

fun CoroutineContext.Element.elementPlus(context: CoroutineContext): CoroutineContext =
    (this as CoroutineContext).contextPlus(context)

/**
 * Adds each element of the argument onto the receiver in fold order, so an element of the argument
 * replaces one with the same key. The empty context is returned as is, without folding.
 */
fun CoroutineContext.contextPlus(context: CoroutineContext): CoroutineContext =
    if (context !== EmptyCoroutineContext) context.fold(this) { acc, element -> acc + element } else this

/**
 * Clears the half-open range from fromIndex up to, but not including, toIndex; fromIndex >=
 * toIndex clears nothing. Bounds are checked only by array indexing.
 */
fun Array<Any?>.clearRange(fromIndex: Int, toIndex: Int) {
    for (index in fromIndex until toIndex) {
        this[index] = null
    }
}

/**
 * Only a root builder with a null parent may be finished. The mutability check runs before the
 * read-only flag is set.
 */
fun finishMap(builder: BuildableMap): BuildableMap {
    if (builder.parent != null) {
        throw IllegalStateException()
    }
    builder.checkMutable()
    builder.isReadOnly = true
    // An empty map returns the shared EMPTY instance, so the caller may get back a different
    // object than it passed in.
    return if (builder.length <= 0) BuildableMap.EMPTY else builder
}

fun finishSet(builder: BuildableSet): BuildableSet {
    val backing = builder.backing
    backing.build()
    // As with finishMap, an empty backing store yields the shared EMPTY instance instead of the
    // builder.
    return if (backing.length <= 0) BuildableSet.EMPTY else builder
}

fun requireSet(value: Any?, type: Class<*>) {
    if (value == null) {
        throw IllegalStateException(type.canonicalName + " must be set")
    }
}

fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    // Bounds are checked before order. (-1, 2, 5) throws IndexOutOfBoundsException, while (3, 2,
    // 5) passes the bounds check and throws IllegalArgumentException.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * Null sorts before any non-null value. Two nulls, or the same instance twice, compare as 0
 * without calling compareTo.
 */
fun <T : Comparable<T>> compareNullable(first: T?, second: T?): Int {
    if (first === second) {
        return 0
    }
    if (first == null) {
        return -1
    }
    if (second == null) {
        return 1
    }
    return first.compareTo(second)
}

/**
 * 在子 View 中查找指定 id 的 View。
 */
fun findViewInChildren(view: View, id: Int): View? {
    // The view itself is never matched, only its direct children's subtrees, searched in child
    // index order. The first hit wins.
    if (view !is ViewGroup) {
        return null
    }
    val childCount = view.childCount
    for (index in 0 until childCount) {
        val found = view.getChildAt(index).findViewById<View>(id)
        if (found != null) {
            return found
        }
    }
    return null
}

/**
 * 将一天中的分钟数格式化为 HH:mm。
 */
fun formatMinutes(minutes: Int): String {
    // Caps the value at the last minute of the day: 1500 becomes 1439 and formats as "23:59",
    // while 545 gives "09:05".
    val clamped = minutes.coerceAtMost(1439)
    val hours = clamped / 60
    val minute = clamped % 60
    return String.format("%02d:%02d", hours, minute)
}

fun formatTimeRange(item: DailyReminderItem): String =
    formatMinutes(item.startMinute) + " - " + formatMinutes(item.endMinute)

/**
 * The request code is the id's hash, so scheduling the same id again reuses the same
 * PendingIntent, and UPDATE_CURRENT refreshes its extras.
 */
fun reminderPendingIntent(context: Context, reminderId: String): PendingIntent {
    val intent = Intent(context, DailyReminderReceiver::class.java)
    intent.action = "com.example.notifysync.action.DAILY_REMINDER_TRIGGER"
    intent.putExtra("extra_reminder_id", reminderId)
    return PendingIntent.getBroadcast(
        context,
        reminderId.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/**
 * 计算下一次提醒时间：在每日时间窗口内按间隔对齐，最多向后查找三天。
 */
fun nextTriggerTime(item: DailyReminderItem, now: Long): Long? {
    // Returns null when the interval is not positive or the window is empty or inverted (end <=
    // start).
    val interval = item.intervalMinutes
    if (interval > 0) {
        val start = item.startMinute
        val end = item.endMinute
        if (end > start) {
            val zone = ZoneId.systemDefault()
            val time = Instant.ofEpochMilli(now).atZone(zone)
            // Multiplying by a Long literal keeps the millisecond interval in Long arithmetic.
            val intervalMillis = interval * 60000L
            for (dayOffset in 0 until 3) {
                val date = time.toLocalDate().plusDays(dayOffset.toLong())
                // Window edges are measured as elapsed minutes from the local start of each day in
                // the system zone.
                val windowStart = date.atStartOfDay(zone).plusMinutes(start.toLong()).toInstant().toEpochMilli()
                val windowEnd = date.atStartOfDay(zone).plusMinutes(end.toLong()).toInstant().toEpochMilli()
                // Before today's window opens, including exactly at its start, the answer is the
                // window start.
                if (dayOffset == 0 && now <= windowStart) {
                    return windowStart
                }
                if (now <= windowEnd) {
                    if (windowStart + 1L <= now && now <= windowEnd) {
                        // Rounds the elapsed time since the window start up to a whole number of
                        // intervals. With an 08:00–20:00 window and 30 minutes, 08:10 gives 08:30,
                        // and 19:50 gives 20:00, which is still allowed because the end is
                        // inclusive.
                        val next = (now - windowStart + intervalMillis - 1L) / intervalMillis * intervalMillis + windowStart
                        if (next <= windowEnd) {
                            return next
                        }
                    } else if (dayOffset > 0) {
                        // On a later day, a time before that day's window gives its start. For
                        // example, 20:05 today yields tomorrow's 08:00.
                        return windowStart
                    }
                }
            }
        }
    }
    return null
}

/**
 * 安排下一次提醒闹钟，无可用时间时取消已有闹钟。
 */
fun scheduleNextReminder(context: Context, item: DailyReminderItem, now: Long) {
    val triggerAt = nextTriggerTime(item, now)
    val reminderId = item.id
    if (triggerAt != null) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val pendingIntent = reminderPendingIntent(context, reminderId)
        try {
            // Both calls use wall-clock time and can wake the device, even in idle mode. The same
            // PendingIntent replaces any earlier alarm for this id.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } catch (e: SecurityException) {
            // 无精确闹钟权限时使用非精确闹钟
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
        return
    }
    // When no trigger time exists, any alarm already pending for this id is removed.
    cancelReminder(context, reminderId)
}

fun cancelReminder(context: Context, reminderId: String) {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    val pendingIntent = reminderPendingIntent(context, reminderId)
    // The alarm is found by rebuilding the same action, receiver and request code. The
    // PendingIntent itself is then cancelled as well.
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()
}

/**
 * 原子更新操作。
 */
abstract class AtomicOps {
    /**
     * The two set methods return nothing, while the three compare methods report through a Boolean
     * whether the change was made; all are abstract, so subclasses supply the mechanism.
     */
    abstract fun setNext(waiter: Waiter, next: Waiter?)

    abstract fun setThread(waiter: Waiter, thread: Thread?)

    abstract fun compareAndSetListener(future: PendingFuture, expected: Listener?): Boolean

    /**
     * Takes both the expected and the new value, whereas compareAndSetListener takes only the
     * expected listener.
     */
    abstract fun compareAndSetValue(future: PendingFuture, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: PendingFuture, expected: Waiter?, update: Waiter?): Boolean
}
