package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * App keep-alive plugin module
 * Responsible for managing App's background keep-alive functionality
 */
interface KeepLiveInterface {
	// UI Configuration Settings
	fun setTitle(title: String)				// Set title
	/**
	 * Each setter takes plain values from the JS side, and Number parameters arrive as kotlin
	 * Number, not Int.
	 */
	fun setContent(content: String)			// Set content
	fun setSmallIcon(iconName: String)			// Set small icon
	fun setLargeIcon(iconName: String)			// Set large icon
	
	// Channel Configuration Settings
	fun setChannelId(channelId: String)					// Set channel id
	fun setChannelName(channelName: String)				// Set channel name
	/**
	 * importance is a Number, so implementations convert it to the integer form they need.
	 */
	fun setChannelImportance(importance: Number)	// Set importance level
	fun setLockscreenVisibility(visibility: Number)	// Set lock screen visibility
	
	// Notification Display Settings
	fun enableVibration(enable: Boolean)			// Set whether to enable vibration
	fun setNotifaicationSoundEnable(enable: Boolean)			// Set whether to enable sound
	
	// Notification Management Settings
	fun setNotifationId(id: Number)					// Set notification id
	fun setNotifationMsgGroup(group: String)			// Set notification group
	fun setNotifationExterData(data: String)		// Set external data
	fun setAutoCancel(autoCancel: Boolean)			// Set whether to automatically cancel notification
	/**
	 * Setters only record values, and this call is the point where they are applied to the shown
	 * notification.
	 */
	fun updateNotification()						// Update notification content
	fun cancelNotifation(id: Number)				// Cancel specified notification
	fun cancelGroupNotifaon(group: String)			// Cancel notification group
	
	// Service Control
	fun register()
	/**
	 * register, unregister and restart have no return value, so callers use isRunning to observe
	 * the result.
	 */
	fun unregister()
	fun restart()
	fun isRunning(): Boolean
	// Notification permission check and guidance
	fun checkAppNotification(): Boolean						// Check whether notification permission is granted
	fun goNotificationSetting()									// Open the notification settings guide page
	/**
	 * The callback is non-null, so a listener must always be supplied.
	 */
	fun onOpenNotificationSetting(callback: (enabled: Boolean) -> Unit)			// Listen for the result of opening the settings page
	
	// HeartBeat Control Setting
	fun setWakeLock(type:Number,tag:String)						// Configure wake lock
	fun acquire(timeout:Number)									// Set Acquire
	fun releaseAcquire()										// Release Acquire
	fun isIgnoringBatteryOptimizations():Boolean				// CheckBatteryOptimization
	fun requestIgnoreBatteryOptimizations()						// Request ignoring battery optimization
	
	// Background Music Control
	fun setBackgroundMusicEnabled(enabled: Boolean)
	fun setMusicVol(vol: Number)
	fun setMusicId(musicId: String)
	
	// Background Monitoring Callback
	fun onAddBackgroundCallback(callback: (isBackground: Boolean) -> Unit)						// Listen for app going to background
	
	// Screen Monitoring Callback
	fun onAddScreenListenerCallback(callback: (isScreenOn: Boolean) -> Unit)						// Listen for screen on/off
	
	// Notification Click Callback
	fun onAddNotificationClickListener(callback: (data: String) -> Unit)				// Listen for notification click
	
	// Auto Start Settings
	fun setAutoStartEnable(enable: Boolean)									// Enable background auto-start
	fun doStartApplicationWithPackageName(packageName: String)					// Launch app by package name
	
	// Recent Task Settings
	fun hideRecentTask(hide: Boolean)												// Hide app from recent tasks
	fun goAndroidSystemAppSetting()												// Open Android system app settings

	// Crash Settings
	fun setCrashRestartUIEnabled(enabled: Boolean)										// Set crash restart behavior
	
	// Wifi Settings
	fun wifilock()
	fun wifiunlock()
	
	// Background Settings
	fun toBackground()
	
	// Livetime
	fun getLiveTime():Number						// Get the continuous running time of the current service
	
	// CSystemTimer
	fun onStartCSystemTimer(intervalSeconds:Number, callback: () -> Unit)						// Create timer and listen to callback
	fun cancelCSystemTimer()								// Cancel timer
	fun clearAllCTimer()									// Clear all timers
	
	// AleraTask
	fun startAleraTask(startTime:Number,interval:Number, callback: () -> Unit)	// Create a single task and callback later
	fun cancleAleraTask()									// Cancel task
	
	// Permission Management
	fun checkPermission(permission: String): PermissionStatus		// Check single permission status
	/**
	 * callback is nullable, so a request may be made without listening for the outcome.
	 */
	fun requestPermission(permission: String, callback: ((granted: Boolean) -> Unit)?)	// Request single permission
	/**
	 * Batch results come back as a UTSJSONObject rather than a typed class.
	 */
	fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject				// Batch check permission status
	fun requestPermissions(permissions: UTSArray<String>, callback: ((result: PermissionRequestResult) -> Unit)?)  // Batch request permissions
	fun openPermissionSettings()									// Open system permission settings page
	fun openBatteryOptimizationSettings()							// Open battery optimization settings page
	fun openAppSettings()											// Open app-specific settings page
	
	// Location Management
	fun setLocationConfig(config: LocationConfig)					// Set location configuration
	/**
	 * errorCallback is optional, while the location callback is required.
	 */
	fun startLocationUpdates(callback: (location: LocationInfo) -> Unit, errorCallback: ((error: String) -> Unit)?)	// Start location updates
	fun stopLocationUpdates()										// Stop location updates
	fun getLastKnownLocation(): LocationInfo?						// Get last known location
	fun isLocationEnabled(): Boolean								// Check if location service is enabled
	fun requestLocationPermission()									// Request location permission
	fun openLocationSettings()										// Open system location settings page
	
	// Network & Debug Methods
	fun onNetworkStatusChange(callback: (isConnected: Boolean) -> Unit);			// Listen for network status changes
	fun setDebugLogEnabled(enabled: Boolean)						// Enable or disable debug logging
	fun isDebugLogEnabled(): Boolean								// Whether debug logging is enabled
	fun setLocationPollingInterval(intervalMs: Number)				// Set location polling interval in milliseconds
	fun getLocationPollingInterval(): Number						// Get current location polling interval
}
