/*
 * Holds module-wide state and defaults: a debug-log switch that debugLog checks, a slot for a
 * location service, and factory functions that each return a new notification, wake-lock, music or
 * location configuration. KeepLiveByJs builds a KeepLiveImpl through KeepLive, wraps it in a JS
 * proxy and registers it with UTSBridge, then returns the instance number the JS side uses to
 * reach it.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.os.PowerManager

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.console

/**
 * A single top-level switch shared by every caller in the process; debugLog checks it on each
 * call, and setDebugLogEnabled is the setter.
 */
@JvmField
var debugLogEnabled: Boolean = false

/**
 * Starts as null; getLocationServiceInstance returns whatever was last stored here.
 */
@JvmField
var locationServiceInstance: LocationService? = null

// 默认常量
val DEFAULT_NOTIFICATION_ID: Number = 6234542

val DEFAULT_CHANNEL_ID = "keeplive"

val DEFAULT_CHANNEL_NAME = "keeplive"

// 默认通知配置工厂函数
fun createDefaultNotificationConfig(): NotificationConfig {
    return NotificationConfig(
        title = "app",
        content = "app is running",
        smallIconName = "icon",
        largeIconName = "",
        channelId = DEFAULT_CHANNEL_ID,
        channelName = DEFAULT_CHANNEL_NAME,
        channelImportance = 2,
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC,
        vibrationEnabled = false,
        autoCancel = true,
        notificationId = DEFAULT_NOTIFICATION_ID,
        notificationGroup = "",
        notificationExterData = "",
        soundEnabled = false
    );
}

// 默认唤醒锁配置工厂函数
fun createDefaultWakeLockConfig(): WakeLockConfig {
    // A partial wake lock keeps the CPU running while the screen and keyboard may turn off.
    return WakeLockConfig(
        type = PowerManager.PARTIAL_WAKE_LOCK,
        tag = "keeplive"
    );
}

// 默认音乐配置工厂函数
fun createDefaultMusicConfig(): MusicConfig {
    return MusicConfig(
        enabled = true,
        volume = 0,
        resId = "music"
    );
}

fun getLocationServiceInstance(): LocationService? {
    return locationServiceInstance;
}

// 设置是否输出调试日志
fun setDebugLogEnabled(enabled: Boolean) {
    debugLogEnabled = enabled;
}

fun isDebugLogEnabled(): Boolean {
    return debugLogEnabled;
}

// 调试日志输出
fun debugLog(message: String): Unit {
    if (debugLogEnabled) {
        console.log(message);
    }
}

// 默认定位配置工厂函数
fun createDefaultLocationConfig(): LocationConfigInternal {
    // interval is 1000 and minDistance is 0.
    return LocationConfigInternal(
        priority = 0,
        interval = 1000,
        minDistance = 0
    );
}

fun KeepLive(): KeepLiveInterface {
    return KeepLiveImpl();
}

// 注册供 JS 调用的实例并返回其编号
fun KeepLiveByJs(): Int {
    val kli = KeepLive()
    return UTSBridge.registerJavaScriptClassInstance(KeepLiveInterfaceByJsProxy(kli))
}
