package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// Each JS callback is wrapped once and cached in its fnJS, so repeated calls pass the same function
class KeepLiveInterfaceByJsProxy (ins: KeepLiveInterface) {
	/**
	 * Every ByJs method forwards to this instance, so all behaviour lives in the KeepLiveInterface
	 * implementation.
	 */
	lateinit var __instance: KeepLiveInterface;
	/**
	 * Set once from the constructor argument, so __instance is initialised before any ByJs call
	 * can run.
	 */
	init {
		this.__instance = ins;
	}


	// UI Configuration Settings
	fun setTitleByJs(title: String)			// Sets the notification title
	{
		return this.__instance.setTitle(title)
	}
	fun setContentByJs(content: String)		// Sets the notification content	
	{
		return this.__instance.setContent(content)
	}
	fun setSmallIconByJs(iconName: String)		// Sets the notification small icon
	{
		return this.__instance.setSmallIcon(iconName)
	}
	fun setLargeIconByJs(iconName: String)		// Sets the notification large icon
	{
		return this.__instance.setLargeIcon(iconName)
	}
	
	// Channel Configuration Settings
	fun setChannelIdByJs(channelId: String)				// Sets the notification channel id
	{
		return this.__instance.setChannelId(channelId)
	}
	fun setChannelNameByJs(channelName: String)			// Sets the notification channel name
	{
		return this.__instance.setChannelName(channelName)
	}
	fun setChannelImportanceByJs(importance: Number)	// Sets the notification importance level
	{
		return this.__instance.setChannelImportance(importance)
	}
	fun setLockscreenVisibilityByJs(visibility: Number)	// Sets lockscreen notification visibility
	{
		return this.__instance.setLockscreenVisibility(visibility)
	}
	
	// Notification Display Settings
	fun enableVibrationByJs(enable: Boolean)			// Sets whether the notification vibrates
	{
		return this.__instance.enableVibration(enable)
	}
	fun setNotifaicationSoundEnableByJs(enable: Boolean)			// Sets whether to sound the notification
	{
		return this.__instance.setNotifaicationSoundEnable(enable)
	}
	
	// Notification Management Settings
	fun setNotifationIdByJs(id: Number)					// Sets the notification id
	{
		return this.__instance.setNotifationId(id)
	}
	fun setNotifationMsgGroupByJs(group: String)			// Sets the notification group
	{
		return this.__instance.setNotifationMsgGroup(group)
	}
	fun setNotifationExterDataByJs(data: String)		// Sets the notification external data
	{
		return this.__instance.setNotifationExterData(data)
	}
	fun setAutoCancelByJs(autoCancel: Boolean)			// Sets whether to cancel this notification when tapped
	{
		return this.__instance.setAutoCancel(autoCancel)
	}
	fun updateNotificationByJs()						// Update notification with current settings
	{
		return this.__instance.updateNotification()
	}
	fun cancelNotifationByJs(id: Number)				// Cancel the specified notification
	{
		return this.__instance.cancelNotifation(id)
	}
	fun cancelGroupNotifaonByJs(group: String)			// Cancel the specified notification group
	{
		return this.__instance.cancelGroupNotifaon(group)
	}
	
	// Service Control
	fun registerByJs()
	{
		return this.__instance.register()
	}
	
	fun unregisterByJs()
	{
		return this.__instance.unregister()
	}

	fun restartByJs()
	{
		return this.__instance.restart()
	}
	
	fun isRunningByJs(): Boolean
	{
		return this.__instance.isRunning()
	}
	
	// Permission and Guidance
	fun checkAppNotificationByJs(): Boolean   // Checks if the app has notification permission enabled.
	{
		return this.__instance.checkAppNotification()
	}
	
	fun goNotificationSettingByJs()   // Opens the notification settings guide page.
	{
		return this.__instance.goNotificationSetting()
	}
	
	fun onOpenNotificationSettingByJs(callback: UTSCallback)
	{
		// If fnJS is already set, it is reused; otherwise a Kotlin wrapper is created, stored in
		// fnJS and passed on. The cast assumes fnJS holds a one-Boolean function, so a fnJS cached
		// earlier with another shape would fail here.
		return this.__instance.onOpenNotificationSetting((if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(enabled: Boolean) {
				callback.invoke(enabled);
			}
			callback.fnJS
		}) as (enabled: Boolean) -> Unit)
	}
	
	// HeartBeat Control Setting
	fun setWakeLockByJs(type:Number,tag:String)					// Setting ACQUIRE
	{
		return this.__instance.setWakeLock(type,tag)
	}
	
	fun acquireByJs(timeout:Number)								// Add Acquire
	{
		return this.__instance.acquire(timeout)
	}
	
	fun releaseAcquireByJs()									// Release ACQUIRE
	{
		return this.__instance.releaseAcquire()
	}
	
	fun isIgnoringBatteryOptimizationsByJs():Boolean			// CheckBatteryOptimization
	{
		return this.__instance.isIgnoringBatteryOptimizations()
	}
	
	fun requestIgnoreBatteryOptimizationsByJs()					// Request ignoring battery optimization
	{
		return this.__instance.requestIgnoreBatteryOptimizations()
	}
	
	// Background Music Control
	fun setBackgroundMusicEnabledByJs(enabled: Boolean)
	{
		return this.__instance.setBackgroundMusicEnabled(enabled)
	}
	
	fun setMusicVolByJs(vol: Number)
	{
		return this.__instance.setMusicVol(vol)
	}
	
	fun setMusicIdByJs(musicId: String)
	{
		return this.__instance.setMusicId(musicId)
	}
	
	// Background Monitoring Callback
	fun onAddBackgroundCallbackByJs(callback: UTSCallback)						// Listen for app going to background
	{
		// Same caching pattern: passing the same UTSCallback again hands the same function object
		// to onAddBackgroundCallback.
		return this.__instance.onAddBackgroundCallback((if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(isBackground: Boolean) {
				callback.invoke(isBackground);
			}
			callback.fnJS
		}) as (isBackground: Boolean) -> Unit)
	}
	
	// Screen Monitoring Callback
	fun onAddScreenListenerCallbackByJs(callback: UTSCallback)						// Listen for screen on/off
	{
		// The wrapper only forwards isScreenOn to callback.invoke. Screen state handling belongs
		// to the implementation.
		return this.__instance.onAddScreenListenerCallback((if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(isScreenOn: Boolean) {
				callback.invoke(isScreenOn);
			}
			callback.fnJS
		}) as (isScreenOn: Boolean) -> Unit)
	}
	
	// Notification Click Callback
	fun onAddNotificationClickListenerByJs(callback: UTSCallback)				// Listen for notification click
	{
		// The cached wrapper forwards the click data string unchanged to the JS side.
		return this.__instance.onAddNotificationClickListener((if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(data: String) {
				callback.invoke(data);
			}
			callback.fnJS
		}) as (data: String) -> Unit)
	}
	
	// Auto Start Settings
	fun setAutoStartEnableByJs(enable: Boolean)									// Enable background auto-start
	{
		return this.__instance.setAutoStartEnable(enable)
	}
	
	fun doStartApplicationWithPackageNameByJs(packageName: String)					// Launch app by package name
	{
		return this.__instance.doStartApplicationWithPackageName(packageName)
	}

	// Recent Task Settings
	fun hideRecentTaskByJs(hide: Boolean)															// Hide app from recent tasks
	{
		return this.__instance.hideRecentTask(hide)
	}

	fun goAndroidSystemAppSettingByJs()															// Open Android system app settings
	{
		return this.__instance.goAndroidSystemAppSetting()
	}

	// Crash Settings
	fun setCrashRestartUIEnabledByJs(enabled: Boolean)
	{
		return this.__instance.setCrashRestartUIEnabled(enabled)
	}
	
	// Wifi Settings
	fun wifilockByJs()
	{
		return this.__instance.wifilock()
	}
	
	fun wifiunlockByJs()
	{
		return this.__instance.wifiunlock()
	}
	
	// Background Settings
	fun toBackgroundByJs()
	{
		return this.__instance.toBackground()
	}
	
	// Livetime
	fun getLiveTimeByJs():Number
	{
		return this.__instance.getLiveTime()
	}
	
	// CSystemTimer
	fun onStartCSystemTimerByJs(intervalSeconds:Number, callback: UTSCallback)						// Create timer and listen to callback
	{
		// intervalSeconds is forwarded untouched. The wrapper takes no arguments, so
		// callback.invoke is called with none.
		return this.__instance.onStartCSystemTimer(intervalSeconds, (if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun() {
				callback.invoke();
			}
			callback.fnJS
		}) as () -> Unit)
	}
	
	fun cancelCSystemTimerByJs()								// Cancel timer
	{
		return this.__instance.cancelCSystemTimer()
	}
	
	fun clearAllCTimerByJs()									// Clear all timers
	{
		return this.__instance.clearAllCTimer()
	}
	
	// AleraTask
	fun startAleraTaskByJs(startTime:Number,interval:Number, callback: UTSCallback)	// Create a single task and callback later
	{
		// startTime and interval go straight through. The no-argument wrapper is cached in fnJS
		// like the others.
		return this.__instance.startAleraTask(startTime, interval, (if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun() {
				callback.invoke();
			}
			callback.fnJS
		}) as () -> Unit)
	}
	
	fun cancleAleraTaskByJs()									// Cancel task
	{
		return this.__instance.cancleAleraTask()
	}

	fun checkPermissionByJs(permission: String): PermissionStatus		// Check single permission status
	{
		return this.__instance.checkPermission(permission)
	}
	
	fun requestPermissionByJs(permission: String, callback: UTSCallback?)	// Request single permission
	{
		// A null UTSCallback becomes a null Kotlin callback, so requestPermission must accept no
		// listener. Otherwise the cached or newly created wrapper is used.
		return this.__instance.requestPermission(permission, if (callback == null) null else (if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(granted: Boolean) {
				callback.invoke(granted);
			}
			callback.fnJS
		}) as (granted: Boolean) -> Unit)
	}
	
	fun hasPermissionsByJs(permissions: UTSArray<String>): UTSJSONObject				// Batch check permission status
	{
		return this.__instance.hasPermissions(permissions)
	}
	
	fun requestPermissionsByJs(permissions: UTSArray<String>, callback: UTSCallback?)  // Batch request permissions
	{
		// Null stays null here too. A non-null callback receives the PermissionRequestResult
		// object as one argument.
		return this.__instance.requestPermissions(permissions, if (callback == null) null else (if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(result: PermissionRequestResult) {
				callback.invoke(result);
			}
			callback.fnJS
		}) as (result: PermissionRequestResult) -> Unit)
	}
	
	fun openPermissionSettingsByJs()									// Open system permission settings page
	{
		return this.__instance.openPermissionSettings()
	}
	
	fun openBatteryOptimizationSettingsByJs()							// Open battery optimization settings page
	{
		return this.__instance.openBatteryOptimizationSettings()
	}
	
	fun openAppSettingsByJs()											// Open app-specific settings page
	{
		return this.__instance.openAppSettings()
	}
	
	// Location Management JS Proxy Methods
	fun setLocationConfigByJs(config: LocationConfigJSONObject)			// Set location configuration
	{
		// The JS-side config is copied field by field into a new LocationConfig, so later edits to
		// the JSON object do not reach the implementation.
		val utsConfig = LocationConfig(
			priority = config.priority,
			interval = config.interval,
			minDistance = config.minDistance
		)
		return this.__instance.setLocationConfig(utsConfig)
	}
	
	fun startLocationUpdatesByJs(callback: UTSCallback, errorCallback: UTSCallback?)	// Start location updates
	{
		// The success and error callbacks are each cached in their own fnJS, and the error
		// callback may be null.
		return this.__instance.startLocationUpdates(
			(if (callback.fnJS != null) callback.fnJS else {
				callback.fnJS = fun(location: LocationInfo) {
					callback.invoke(location);
				}
				callback.fnJS
			}) as (location: LocationInfo) -> Unit,
			if (errorCallback == null) null else (if (errorCallback.fnJS != null) errorCallback.fnJS else {
				errorCallback.fnJS = fun(error: String) {
					errorCallback.invoke(error);
				}
				errorCallback.fnJS
			}) as (error: String) -> Unit
		)
	}
	
	fun stopLocationUpdatesByJs()											// Stop location updates
	{
		return this.__instance.stopLocationUpdates()
	}
	
	fun getLastKnownLocationByJs(): LocationInfo?						// Get last known location
	{
		return this.__instance.getLastKnownLocation()
	}
	
	fun isLocationEnabledByJs(): Boolean								// Check if location service is enabled
	{
		return this.__instance.isLocationEnabled()
	}
	
	fun requestLocationPermissionByJs()									// Request location permission
	{
		return this.__instance.requestLocationPermission()
	}
	
	fun openLocationSettingsByJs()											// Open system location settings page
	{
		return this.__instance.openLocationSettings()
	}
	
	// Network & Debug Methods
	fun onNetworkStatusChangeByJs(callback: UTSCallback)				// Listen for network status changes
	{
		// The wrapper forwards isConnected unchanged, and repeated registration with the same
		// UTSCallback reuses one function.
		return this.__instance.onNetworkStatusChange((if (callback.fnJS != null) callback.fnJS else {
			callback.fnJS = fun(isConnected: Boolean) {
				callback.invoke(isConnected);
			}
			callback.fnJS
		}) as (isConnected: Boolean) -> Unit)
	}
	
	fun setDebugLogEnabledByJs(enabled: Boolean)						// Enable or disable debug logging
	{
		return this.__instance.setDebugLogEnabled(enabled)
	}
	
	fun isDebugLogEnabledByJs(): Boolean								// Whether debug logging is enabled
	{
		return this.__instance.isDebugLogEnabled()
	}
	
	/**
	 * The value is passed through unchecked, so any range rule is applied by the implementation.
	 */
	fun setLocationPollingIntervalByJs(intervalMs: Number)				// Set location polling interval in milliseconds
	{
		return this.__instance.setLocationPollingInterval(intervalMs)
	}
	
	fun getLocationPollingIntervalByJs(): Number						// Get current location polling interval
	{
		return this.__instance.getLocationPollingInterval()
	}
}
