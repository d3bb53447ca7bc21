/*
 * Implements KeepLiveInterface by passing most calls to per-feature managers (notification, wake
 * lock, music, permission, timer, location), which it builds from the application context when
 * constructed. Construction also registers screen and network receivers and app pause/resume
 * hooks, so the state flags and callbacks follow system events even before register is called.
 * register and unregister check isRunningFlag, so a repeated call does nothing. register shows the
 * notification and starts music; unregister undoes both, releases wake locks and cancels both
 * timers. Each callback has a single slot, so setting one replaces the one before it.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus

/**
 * Every instance registers its own receivers and lifecycle hooks at construction, and KeepLiveByJs
 * creates a new instance on each call.
 */
open class KeepLiveImpl(): KeepLiveInterface {
    // 模块状态
    private var isRunningFlag: Boolean = false;
    /**
     * Epoch milliseconds set by register and reset to 0 by unregister; getLiveTime treats 0 as not
     * running.
     */
    private var startTime: Number = 0;
    
    // 应用上下文
    private var context: Context;
    
    // 管理器实例
    private var notificationManager: NotificationManager;
    private var wakeLockManager: WakeLockManager;
    private var musicManager: MusicManager;
    private var permissionManager: PermissionManager;
    private var timerManager: TimerManager;
    private var locationManager: LocationManager;
    
    // 回调函数
    private var backgroundCallback: ((Boolean) -> Unit)? = null;
    /**
     * Invoked from the resume hook with the string in the activity intent's notificationData
     * extra.
     */
    private var notificationClickCallback: ((String) -> Unit)? = null;
    private var screenCallback: ((Boolean) -> Unit)? = null;
    private var networkStatusCallback: ((Boolean) -> Unit)? = null;
    /**
     * Used once: onOpenNotificationSetting sets it, and the next resume clears it before invoking
     * it.
     */
    private var notificationSettingCallback: ((Boolean) -> Unit)? = null;
    
    // 配置项
    private var autoStartEnabled: Boolean = false;
    private var crashRestartEnabled: Boolean = false;
    
    // 是否在后台
    private var isInBackground: Boolean = false;
    
    // 屏幕状态
    private var isScreenOn: Boolean = true;
    
    // 网络状态
    private var isNetworkConnected: Boolean = false;
    
    // 广播接收器
    private lateinit var screenReceiver: ScreenBroadcastReceiver;
    private lateinit var networkReceiver: NetworkBroadcastReceiver;
    
    /**
     * Order matters: context must be assigned before the managers are built from it, and receivers
     * and hooks are registered last so their lambdas find the managers ready. The !! on
     * getAppContext() makes construction throw a NullPointerException if no app context is
     * available.
     */
    init {
        // 获取应用上下文
        context = UTSAndroid.getAppContext()!!;
        
        // 初始化各个管理器
        notificationManager = NotificationManager(context);
        wakeLockManager = WakeLockManager(context);
        musicManager = MusicManager(context);
        permissionManager = PermissionManager(context);
        timerManager = TimerManager(context);
        locationManager = LocationManager(context);
        
        // 注册广播接收器
        registerReceivers();
        
        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks();
    }
    
    /**
     * 注册 Activity 生命周期回调
     */
        private fun registerActivityLifecycleCallbacks() {
            // App 进入后台时触发
            UTSAndroid.onAppActivityPause {
                // This guard stops repeated pause events from firing backgroundCallback(true)
                // again until a resume has reset the flag.
                if (!this.isInBackground) {
                    this.isInBackground = true;
                    this.backgroundCallback?.invoke(true);
                    console.log("cy-Keepalive: 应用进入后台");
                }
            }

            // App 回到前台时触发
            UTSAndroid.onAppActivityResume {
                // Foreground is reported only for a resume that follows a recorded pause. The
                // notification-data and settings checks below run on every resume.
                if (this.isInBackground) {
                    this.isInBackground = false;
                    this.backgroundCallback?.invoke(false);
                    console.log("cy-Keepalive: 应用回到前台");
                }
                // A tap on the notification brings the activity up with its extra data.
                val intent = UTSAndroid.getUniActivity()?.getIntent();
                val data = intent?.getStringExtra("notificationData");
                if (data != null) {
                    // Removing the extra stops a later resume with the same intent from reporting
                    // the same click again.
                    intent.removeExtra("notificationData");
                    this.notificationClickCallback?.invoke(data);
                }
                // Back from the notification settings page.
                val settingCallback = this.notificationSettingCallback;
                // The callback is read into a local and the slot is cleared before the call, so it
                // fires for one resume only. It receives the enabled state as it stands after the
                // user returns.
                if (settingCallback != null) {
                    this.notificationSettingCallback = null;
                    settingCallback(this.checkAppNotification());
                }
            }
        }
        
        /**
         * 注册广播接收器
         */
        private fun registerReceivers() {
            // 屏幕开关广播接收器
            screenReceiver = ScreenBroadcastReceiver { isOn ->
                this.onScreenChanged(isOn);
            };
            // Both screen actions share one receiver, which reports on or off as a Boolean.
            var screenFilter = IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            
            // Android 13 及以上指定 RECEIVER_NOT_EXPORTED 标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps. Screen on/off
                // broadcasts come from the system, so they still arrive.
                context.registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(screenReceiver, screenFilter);
            }

            // 网络状态广播接收器
            networkReceiver = NetworkBroadcastReceiver { connected ->
                this.onNetworkChanged(connected);
            };
            var networkFilter = IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            
            // Android 13 及以上指定 RECEIVER_NOT_EXPORTED 标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(networkReceiver, networkFilter);
            }
            
            // 初始化屏幕状态
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager;
            // Seeds isScreenOn from the current interactive state, because the screen broadcasts
            // only report later changes.
            isScreenOn = pm.isInteractive;
        }
        
        /**
         * 屏幕状态变化回调
         */
        private fun onScreenChanged(isOn: Boolean) {
            this.isScreenOn = isOn;
            // screenCallback sees only changes after construction; the value at construction is
            // kept only in isScreenOn.
            screenCallback?.invoke(isOn);
        }
        
        /**
         * 网络状态变化回调
         */
        private fun onNetworkChanged(connected: Boolean) {
            // isNetworkConnected starts false and becomes true only when a connectivity broadcast
            // reports a connection.
            this.isNetworkConnected = connected;
            // 同步通知 LocationManager 网络状态变化
            locationManager.setNetworkConnected(connected);
            networkStatusCallback?.invoke(connected);
            console.log("cy-Keepalive: 网络状态变化: " + (if (connected) "已连接" else "已断开"));
        }
    
    // ==================== 通知配置方法 ====================
    
    override fun setTitle(title: String) {
        notificationManager.setTitle(title);
    }
    
    override fun setContent(content: String) {
        notificationManager.setContent(content);
    }
    
    override fun setSmallIcon(iconName: String) {
        notificationManager.setSmallIcon(iconName);
    }
    
    override fun setLargeIcon(iconName: String) {
        notificationManager.setLargeIcon(iconName);
    }
    
    override fun setChannelId(channelId: String) {
        notificationManager.setChannelId(channelId);
    }
    
    override fun setChannelName(channelName: String) {
        notificationManager.setChannelName(channelName);
    }
    
    override fun setChannelImportance(importance: Number) {
        notificationManager.setChannelImportance(importance);
    }
    
    override fun setLockscreenVisibility(visibility: Number) {
        notificationManager.setLockscreenVisibility(visibility);
    }
    
    override fun enableVibration(enable: Boolean) {
        notificationManager.enableVibration(enable);
    }
    
    override fun setNotifaicationSoundEnable(enable: Boolean) {
        notificationManager.setNotifaicationSoundEnable(enable);
    }
    
    override fun setNotifationId(id: Number) {
        notificationManager.setNotifationId(id);
    }
    
    override fun setNotifationMsgGroup(group: String) {
        notificationManager.setNotifationMsgGroup(group);
    }
    
    override fun setNotifationExterData(data: String) {
        notificationManager.setNotifationExterData(data);
    }
    
    override fun setAutoCancel(autoCancel: Boolean) {
        notificationManager.setAutoCancel(autoCancel);
    }
    
    // ==================== 通知控制方法 ====================
    
    override fun updateNotification() {
        notificationManager.update();
    }
    
    override fun cancelNotifation(id: Number) {
        notificationManager.cancel(id);
    }
    
    override fun cancelGroupNotifaon(group: String) {
        notificationManager.cancelGroup(group);
    }
    
    // ==================== 保活核心方法 ====================
    
    override fun register() {
        // A second register while running returns here. startTime keeps the first start, and the
        // notification and music are not started twice.
        if (isRunningFlag) {
            return;
        }
        
        isRunningFlag = true;
        startTime = System.currentTimeMillis();
        
        // 启动保活服务
        notificationManager.show();
        
        // 启动后台音乐
        musicManager.start();
        
        console.log("cy-Keepalive: 保活服务已启动");
    }
    
    override fun unregister() {
        // Returning when not running means the teardown below runs only once per register.
        if (!isRunningFlag) {
            return;
        }
        
        isRunningFlag = false;
        startTime = 0;
        
        // 停止保活服务
        notificationManager.hide();
        
        // 停止后台音乐
        musicManager.stop();
        
        // 释放唤醒锁
        wakeLockManager.cleanup();
        // Timers started through onStartCSystemTimer and startAleraTask do not outlive unregister.
        timerManager.cancelSystemTimer();
        timerManager.cancelAlarmTimer();
        
        console.log("cy-Keepalive: 保活服务已停止");
    }
    
    override fun restart() {
        // unregister does nothing when the service is not running, so restart also works as a
        // plain start. In both cases startTime is set again, so getLiveTime counts from the
        // restart.
        unregister();
        register();
    }
    
    override fun isRunning(): Boolean {
        return isRunningFlag;
    }
    
    // ==================== 权限检查方法 ====================
    
    override fun checkAppNotification(): Boolean {
        // Also called from the resume hook to report the state after the user returns from the
        // settings screen.
        return notificationManager.checkEnabled();
    }
    
    override fun goNotificationSetting() {
        notificationManager.openSettings();
    }
    
    /**
     * The settings screen opens right away; the callback gets the enabled state once the app's
     * activity resumes.
     */
    override fun onOpenNotificationSetting(callback: (Boolean) -> Unit) {
        // Calling this again before a resume replaces the earlier callback, and the earlier one
        // then never fires.
        notificationSettingCallback = callback;
        notificationManager.openSettings();
    }
    
    // ==================== 唤醒锁方法 ====================
    
    override fun setWakeLock(type: Number, tag: String) {
        wakeLockManager.setConfig(type, tag);
    }
    
    override fun acquire(timeout: Number) {
        wakeLockManager.acquire(timeout);
    }
    
    override fun releaseAcquire() {
        wakeLockManager.release();
    }
    
    override fun isIgnoringBatteryOptimizations(): Boolean {
        return wakeLockManager.isIgnoringBatteryOptimizations();
    }
    
    override fun requestIgnoreBatteryOptimizations() {
        wakeLockManager.requestIgnoreBatteryOptimizations();
    }
    
    // ==================== 音乐播放方法 ====================
    
    override fun setBackgroundMusicEnabled(enabled: Boolean) {
        musicManager.setEnabled(enabled);
    }
    
    override fun setMusicVol(vol: Number) {
        musicManager.setVolume(vol);
    }
    
    override fun setMusicId(musicId: String) {
        musicManager.setResId(musicId);
    }
    
    // ==================== 回调方法设置 ====================
    
    override fun onAddBackgroundCallback(callback: (Boolean) -> Unit) {
        // Fired only on real background and foreground transitions, with true for entering the
        // background.
        backgroundCallback = callback;
    }
    
    /**
     * Receives each screen change after isScreenOn has been updated.
     */
    override fun onAddScreenListenerCallback(callback: (Boolean) -> Unit) {
        screenCallback = callback;
    }
    
    /**
     * The callback gets the notification's extra data when a tap on it brings the activity up.
     */
    override fun onAddNotificationClickListener(callback: (String) -> Unit) {
        notificationClickCallback = callback;
    }
    
    override fun setAutoStartEnable(enable: Boolean) {
        autoStartEnabled = enable;
        // 这里只保存配置
    }
    
    override fun doStartApplicationWithPackageName(packageName: String) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // or is not visible to this app. In that case nothing is started.
            val intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // NEW_TASK is needed because the activity is started from an application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 启动应用失败: " + e.message);
        }
    }
    
    override fun hideRecentTask(hide: Boolean) {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager;
            
            // Only hide = true has an effect: it finishes every task this app owns and removes
            // each one from the recent-tasks list. false does nothing.
            if (hide) {
                // 隐藏任务列表
                val tasks = activityManager.getAppTasks();
                tasks?.forEach { task ->
                    task?.finishAndRemoveTask();
                };
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 隐藏最近任务失败");
        }
    }
    
    override fun goAndroidSystemAppSetting() {
        permissionManager.openAppSettings();
    }
    
    override fun setCrashRestartUIEnabled(enabled: Boolean) {
        crashRestartEnabled = enabled;
        
        if (enabled) {
            // 设置全局异常处理器
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // CrashHandler is installed only when the current default handler is not already one,
            // so repeated calls do not replace it with another.
            if (defaultHandler == null || defaultHandler !is CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler(context));
            }
        }
        // 禁用时不恢复原来的处理器
    }
    
    // ==================== WiFi锁方法 ====================
    
    override fun wifilock() {
        wakeLockManager.acquireWifi();
    }
    
    override fun wifiunlock() {
        wakeLockManager.releaseWifi();
    }
    
    // ==================== 应用控制方法 ====================
    
    override fun toBackground() {
        try {
            // Starting the home screen as a new task moves this app behind it without finishing
            // any activity.
            val intent = Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (e: Exception) {
            console.log("cy-Keepalive: 返回后台失败");
        }
    }
    
    // ==================== 信息获取方法 ====================
    
    override fun getLiveTime(): Number {
        // Example: registered at 1,000,000 ms and read at 1,060,000 ms, this returns 60,000 ms.
        // After unregister, startTime is 0 and the result is 0.
        if (startTime > 0) {
            return System.currentTimeMillis() - startTime;
        }
        return 0;
    }
    
    // ==================== 定时器方法 ====================
    
    override fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
        timerManager.startSystemTimer(intervalSeconds, callback);
    }
    
    override fun cancelCSystemTimer() {
        timerManager.cancelSystemTimer();
    }
    
    override fun clearAllCTimer() {
        timerManager.clearAll();
    }
    
    /**
     * The startTime parameter hides the field of the same name and goes straight to the timer
     * manager, so it does not affect getLiveTime.
     */
    override fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit) {
        timerManager.startAlarmTimer(startTime, interval, callback);
    }
    
    override fun cancleAleraTask() {
        timerManager.cancelAlarmTimer();
    }
    
    // ==================== 权限管理方法 ====================

    override fun checkPermission(permission: String): PermissionStatus {
        return permissionManager.check(permission);
    }

    override fun requestPermission(permission: String, callback: ((Boolean) -> Unit)?) {
        permissionManager.request(permission, callback);
    }

    override fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject {
        return permissionManager.has(permissions);
    }

    override fun requestPermissions(permissions: UTSArray<String>, callback: ((PermissionRequestResult) -> Unit)?) {
        permissionManager.requestMultiple(permissions, callback);
    }

    override fun openPermissionSettings() {
        permissionManager.openSettings();
    }

    override fun openBatteryOptimizationSettings() {
        wakeLockManager.openBatteryOptimizationSettings();
    }

    override fun openAppSettings() {
        permissionManager.openAppSettings();
    }

    // ==================== 位置权限方法 ====================

    override fun openLocationSettings() {
        permissionManager.openLocationSettings();
    }

    // ==================== 定位相关方法 ====================

    override fun setLocationConfig(config: LocationConfig) {
        locationManager.setConfig(config);
    }

    override fun startLocationUpdates(callback: (LocationInfo) -> Unit, errorCallback: ((String) -> Unit)?) {
        locationManager.startLocationUpdates(callback, errorCallback);
    }

    override fun stopLocationUpdates() {
        locationManager.stopLocationUpdates();
    }

    override fun getLastKnownLocation(): LocationInfo? {
        return locationManager.getLastKnownLocation();
    }

    override fun isLocationEnabled(): Boolean {
        return locationManager.isLocationEnabled();
    }

    override fun requestLocationPermission() {
        locationManager.requestLocationPermission();
    }

    // ==================== 网络状态方法 ====================

    override fun onNetworkStatusChange(callback: (Boolean) -> Unit) {
        // Replaces any earlier listener. onNetworkChanged calls it after the location manager has
        // been given the new state.
        networkStatusCallback = callback;
    }

    // ==================== 调试方法 ====================

    override fun setDebugLogEnabled(enabled: Boolean) {
        // The full qualification reaches the package-level function. Without it, the call would
        // resolve to this override and recurse.
        uts.sdk.modules.cyKeepalive.setDebugLogEnabled(enabled);
        console.log("cy-Keepalive: 调试日志已" + (if (enabled) "开启" else "关闭"));
    }

    override fun isDebugLogEnabled(): Boolean {
        // Qualified for the same reason as in setDebugLogEnabled: it reads the package-level
        // switch shared by all instances.
        return uts.sdk.modules.cyKeepalive.isDebugLogEnabled();
    }

    override fun setLocationPollingInterval(intervalMs: Number) {
        locationManager.setPollingInterval(intervalMs);
    }

    override fun getLocationPollingInterval(): Number {
        return locationManager.getPollingInterval();
    }

}
