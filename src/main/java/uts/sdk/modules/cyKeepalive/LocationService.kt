/*
 * Runs a foreground service that polls Android's last known locations on a fixed interval and
 * passes new fixes to a callback. onStartCommand creates the notification channel and an ongoing
 * notification, calls startForeground, and then, if location permission is present, posts a
 * LocationPollRunnable on a main-looper Handler. Each onLocationPolled pass reads every enabled
 * provider and keeps the best fix through isBetterLocation. When that fix is newer and the
 * callback gap has passed, it updates the notification and invokes locationCallback, then
 * reschedules itself after config.interval. isRunning and locationRunnable gate the loop, and
 * onDestroy removes the pending runnable and clears the shared instance reference.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.toFixed
import io.dcloud.uts.toString

class LocationService : Service() {
	// 内部变量
	private var handler: Handler? = null  // 使用可空 Handler
	private var locationRunnable: Runnable? = null  // 使用可空 Runnable
	/**
	 * Set after the first start attempt; while it is false, onLocationPolled returns early and
	 * does not reschedule.
	 */
	private var isRunning: Boolean = false
	private var notificationManager: NotificationManager? = null  // 使用可空 NotificationManager
	private var locationManager: LocationManager? = null  // 使用可空 LocationManager
	/**
	 * Shared by startForeground, by the notify in updateNotification and by the PendingIntent
	 * request code, so each update replaces the foreground notification in place.
	 */
	private var notificationId: Int = 10087
	private var channelId: String = "cy_keepalive_location"
	private var channelName: String = "定位服务"
	/**
	 * Kept across polls, so a fix from an earlier pass stays best until isBetterLocation prefers a
	 * new one.
	 */
	private var bestLocation: Location? = null
	private var config: LocationServiceConfig = LocationServiceConfig(interval = 2000, minDistance = 0)
	private var updateCount: Number = 0
	/**
	 * Fix time of the last location sent to the callback; a later fix must have a strictly greater
	 * time to be sent again.
	 */
	private var lastLocationTime: Number = 0
	/**
	 * Wall-clock time of the last callback; together with minCallbackInterval it allows at most
	 * one callback per second.
	 */
	private var lastCallbackTime: Number = 0
	private var minCallbackInterval: Number = 1000  // 最小回调间隔
	/**
	 * Invoked on the main thread from onLocationPolled; when it is null, fixes only update the
	 * notification.
	 */
	var locationCallback: ((LocationInfo) -> Unit)? = null  // 定位回调
	override fun onBind(intent: Intent): IBinder? {
		return null
	}
	override fun onCreate() {
		super.onCreate()
		// 标记服务实例可用
		locationServiceInstance = this
		try {
			// If a lookup throws, the managers not yet assigned stay null, and
			// startLocationUpdates later returns without polling.
			this.locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			this.notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// Polling, notification updates and the callback all run on the main thread through
			// this Handler.
			this.handler = Handler(Looper.getMainLooper())
			debugLog("cy-Keepalive: LocationService onCreate")
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: LocationService onCreate error: " + e.message)
		}
	}
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		debugLog("cy-Keepalive: LocationService onStartCommand")
		try {
			// START_STICKY may redeliver start commands; isRunning keeps the channel, foreground
			// start and polling loop from being set up twice, unless polling has not started (no
			// permission yet, or startForegroundService caught an error), so a later start retries.
			if (!this.isRunning || this.locationRunnable == null) {
				this.startForegroundService()
				this.isRunning = true
			}
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: onStartCommand error: " + e.message)
		}
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent, which this method does not read.
		return Service.START_STICKY
	}
	override fun onDestroy() {
		// The pending runnable is removed and isRunning is cleared, so a poll that is already
		// queued can neither run its body nor reschedule.
		this.stopLocationUpdates()
		this.isRunning = false
		// 清除服务实例引用
		locationServiceInstance = null
		debugLog("cy-Keepalive: LocationService onDestroy")
		super.onDestroy()
	}
	/**
	 * Sets interval without the 1000 ms floor that setPollingInterval applies; onLocationPolled
	 * reads the new value at its next reschedule.
	 */
	fun setConfig(interval: Number, minDistance: Number) {
		this.config.interval = interval
		this.config.minDistance = minDistance
	}
	fun setPollingInterval(reassignedIntervalMs: Number) {
		var intervalMs = reassignedIntervalMs
		// 确保间隔不小于1秒
		if (intervalMs < 1000) {
			intervalMs = 1000
		}
		this.config.interval = intervalMs
		debugLog("cy-Keepalive: \u8F6E\u8BE2\u95F4\u9694\u5DF2\u8BBE\u7F6E\u4E3A ${intervalMs.toString(10)}ms")
	}
	fun getPollingInterval(): Number {
		return this.config.interval
	}
	fun getBestLocation(): Location? {
		return this.bestLocation
	}
	fun getUpdateCount(): Number {
		return this.updateCount
	}
	private fun startForegroundService() {
		debugLog("cy-Keepalive: \u5F00\u59CB\u542F\u52A8\u524D\u53F0\u670D\u52A1")
		try {
			// Android 8.0+ 创建通知渠道
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// IMPORTANCE_LOW with no sound, lights, vibration or badge keeps the persistent
				// notification quiet; creating a channel again with the same id is allowed.
				val channel = NotificationChannel(this.channelId, this.channelName, NotificationManager.IMPORTANCE_LOW)
				channel.setDescription("\u540E\u53F0\u5B9A\u4F4D\u670D\u52A1")
				channel.setShowBadge(false)
				channel.enableLights(false)
				channel.enableVibration(false)
				channel.setSound(null, null)
				this.notificationManager?.createNotificationChannel(channel)
			}
			// 构建前台服务通知
			val notification: Notification = this.buildNotification("\u5B9A\u4F4D\u670D\u52A1\u8FD0\u884C\u4E2D", "\u6B63\u5728\u83B7\u53D6\u4F4D\u7F6E\u4FE1\u606F")
			debugLog("cy-Keepalive: \u901A\u77E5\u521B\u5EFA\u6210\u529F\uFF0C\u51C6\u5907\u542F\u52A8\u524D\u53F0\u670D\u52A1")
			// 启动前台服务
			this.startForeground(this.notificationId, notification)
			debugLog("cy-Keepalive: \u524D\u53F0\u670D\u52A1\u5DF2\u542F\u52A8")
			// 开始定位
			this.startLocationUpdates()
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: startForegroundService error: " + e.message)
		}
	}
	private fun buildNotification(title: String, content: String): Notification {
		val packageName = this.getPackageName()
		val pm = this.getPackageManager()
		// 创建点击通知后的Intent
		var launchIntent: Intent? = null
		try {
			// A null result or a failed lookup leaves the notification without a tap action.
			launchIntent = pm.getLaunchIntentForPackage(packageName)
		}
		catch (e: Exception) {
			debugLog("cy-Keepalive: \u83B7\u53D6\u542F\u52A8Intent\u5931\u8D25")
		}
		var pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE is added from API 23 on; Android 12 and later reject PendingIntents
			// that declare neither mutability flag.
			pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
		}
		// 获取应用图标
		val iconRes = this.getApplicationInfo().icon
		val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(this, this.channelId)
		} else {
			Notification.Builder(this)
		}
		builder.setContentTitle(title)
		builder.setContentText(content)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 6.0+ 使用 Icon
			builder.setSmallIcon(Icon.createWithResource(packageName, iconRes))
		}
		else {
			// Android 5.x 使用资源ID
			builder.setSmallIcon(iconRes)
		}
		if (launchIntent != null) {
			val contentIntent = PendingIntent.getActivity(this, this.notificationId, launchIntent, pendingFlags)
			builder.setContentIntent(contentIntent)
		}
		builder.setOngoing(true)
		builder.setAutoCancel(false)
		return builder.build()
	}
	private fun updateNotification(lat: Number, lng: Number, provider: String) {
		if (this.notificationManager == null) {
			return
		}
		try {
			val title = "\u5B9A\u4F4D\u670D\u52A1\u8FD0\u884C\u4E2D"
			// toFixed(4) rounds to four decimals, about 11 m of latitude; for example, 31.230416
			// is shown as 31.2304.
			val content = "${lat.toFixed(4)}, ${lng.toFixed(4)} [${provider}]"
			val notification = this.buildNotification(title, content)
			this.notificationManager!!.notify(this.notificationId, notification)
		}
		catch (e: Exception) {
			debugLog("cy-Keepalive: \u66F4\u65B0\u901A\u77E5\u5931\u8D25")
		}
	}
	private fun startLocationUpdates() {
		// Both are null when onCreate failed; then no runnable is created, and the null
		// locationRunnable makes the next onStartCommand try again.
		if (this.locationManager == null || this.handler == null) {
			return
		}
		// 检查定位权限
		if (!this.checkLocationPermission()) {
			// Without fine or coarse permission nothing is posted, and a later start command
			// retries because locationRunnable stays null.
			console.log("cy-Keepalive: \u5B9A\u4F4D\u6743\u9650\u672A\u6388\u4E88")
			return
		}
		// 创建轮询任务
		// The runnable is kept so stopLocationUpdates can remove that exact instance.
		this.locationRunnable = LocationPollRunnable(this)
		// 启动轮询
		this.handler!!.post(this.locationRunnable!!)
		debugLog("cy-Keepalive: \u5B9A\u4F4D\u8F6E\u8BE2\u5DF2\u542F\u52A8")
	}
	private fun stopLocationUpdates() {
		if (this.handler != null && this.locationRunnable != null) {
			this.handler!!.removeCallbacks(this.locationRunnable!!)
		}
		// onLocationPolled reposts only while locationRunnable is non-null, so clearing it also
		// ends a poll that is running at this moment.
		this.locationRunnable = null
		debugLog("cy-Keepalive: \u5B9A\u4F4D\u66F4\u65B0\u5DF2\u505C\u6B62, \u5171\u6536\u5230${this.updateCount.toString(10)}\u6B21\u66F4\u65B0")
	}
	private fun checkLocationPermission(): Boolean {
		// Before API 23, permissions are granted at install time, so the check passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true
		}
		try {
			val fineLocation = this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
			val coarseLocation = this.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
			return fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED
		}
		catch (e: Exception) {
			return false
		}
	}
	/**
	 * 由 Runnable 调用的获取位置方法
	 */
	public fun onLocationPolled() {
		// Returns without rescheduling, so a poll that arrives after onDestroy ends the loop.
		if (!this.isRunning || this.locationManager == null) {
			return
		}
		debugLog("cy-Keepalive: \u5F00\u59CB\u8F6E\u8BE2\u4F4D\u7F6E, \u5F53\u524D\u66F4\u65B0\u6B21\u6570=" + this.updateCount.toString(10))
		try {
			// 获取所有可用的位置提供者
			val providers = this.locationManager!!.getProviders(true)
			// 尝试从所有可用的提供者获取位置，选择最准确的
			if (providers.size > 0) {
				debugLog("cy-Keepalive: \u53EF\u7528\u5B9A\u4F4D\u63D0\u4F9B\u8005\u6570\u91CF=" + providers.size)
				// 遍历所有提供者
				for (provider in providers) {
					try {
						// getLastKnownLocation returns the provider's cached fix without
						// requesting a new one; providers with no cached fix are skipped through
						// continue.
						val location = this.locationManager!!.getLastKnownLocation(provider) ?: run {
							// 无位置数据
							debugLog("cy-Keepalive: [${provider}] \u65E0\u4F4D\u7F6E\u6570\u636E")
							null
						} ?: continue
						// 记录位置信息用于调试
						val lat = location.getLatitude()
						val lng = location.getLongitude()
						val acc = location.getAccuracy()
						val time = location.getTime()
						debugLog("cy-Keepalive: [${provider}] \u4F4D\u7F6E: lat=${lat}, lng=${lng}, acc=${acc}, time=${time}")
						// 选择最准确的位置
						if (this.isBetterLocation(location, this.bestLocation)) {
							debugLog("cy-Keepalive: [${provider}] \u662F\u66F4\u597D\u7684\u4F4D\u7F6E\uFF0C\u66F4\u65B0\u6700\u4F73\u4F4D\u7F6E")
							// The candidate is compared with the best fix so far, from this pass
							// and from earlier polls, so an older stored fix can outlast a newer
							// but much less accurate one as long as the newer one is at most 30 s
							// newer.
							this.bestLocation = location
						}
						else {
							debugLog("cy-Keepalive: [${provider}] \u4E0D\u662F\u66F4\u597D\u7684\u4F4D\u7F6E\uFF0C\u8DF3\u8FC7")
						}
					}
					catch (e: Exception) {
						// A failure on one provider, such as a SecurityException, is logged, and
						// the loop moves on to the next provider.
						console.log("cy-Keepalive: [${provider}] \u83B7\u53D6\u4F4D\u7F6E\u5F02\u5E38: " + e.message)
					}
				}
			}
			else {
				debugLog("cy-Keepalive: \u65E0\u53EF\u7528\u5B9A\u4F4D\u63D0\u4F9B\u8005")
			}
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: \u83B7\u53D6\u4F4D\u7F6E\u5931\u8D25: " + e.message)
		}
		try {
			// 处理最佳位置
			if (this.bestLocation != null) {
				val currentTime = System.currentTimeMillis()
				val locationTime = this.bestLocation!!.getTime()
				// lastCallbackTime starts at 0, so the first pass always meets the 1000 ms gap.
				val timeSinceLastCallback = currentTime - this.lastCallbackTime
				// 位置更新检查
				debugLog("cy-Keepalive: \u6700\u4F73\u4F4D\u7F6E\u65F6\u95F4=" + locationTime + ", \u4E0A\u6B21\u56DE\u8C03\u65F6\u95F4=" + this.lastLocationTime.toString(10) + ", \u8DDD\u4E0A\u6B21\u56DE\u8C03=" + timeSinceLastCallback.toString(10) + "ms")
				// 检查位置是否更新
				if (locationTime > this.lastLocationTime && timeSinceLastCallback >= this.minCallbackInterval) {
					this.lastLocationTime = locationTime
					this.lastCallbackTime = currentTime
					this.updateCount = this.updateCount + 1
					val lat = this.bestLocation!!.getLatitude()
					val lng = this.bestLocation!!.getLongitude()
					// A missing altitude, speed or bearing is reported as 0.0 rather than null.
					val alt = if (this.bestLocation!!.hasAltitude()) {
						this.bestLocation!!.getAltitude()
					} else {
						0.0
					}
					val speed = if (this.bestLocation!!.hasSpeed()) {
						this.bestLocation!!.getSpeed()
					} else {
						0.0
					}
					val bearing = if (this.bestLocation!!.hasBearing()) {
						this.bestLocation!!.getBearing()
					} else {
						0.0
					}
					val accuracy = this.bestLocation!!.getAccuracy()
					val provider = this.bestLocation!!.getProvider() ?: "unknown"
					// 打印完整的定位信息
					debugLog("cy-Keepalive: ==================== \u5B9A\u4F4D\u66F4\u65B0 #" + this.updateCount.toString(10) + " ====================")
					debugLog("cy-Keepalive: \u7EAC\u5EA6: " + lat)
					debugLog("cy-Keepalive: \u7ECF\u5EA6: " + lng)
					debugLog("cy-Keepalive: \u6D77\u62D4: " + alt + " \u7C73")
					debugLog("cy-Keepalive: \u901F\u5EA6: " + speed.toString(10) + " \u7C73/\u79D2")
					debugLog("cy-Keepalive: \u65B9\u5411: " + bearing.toString(10) + " \u5EA6")
					debugLog("cy-Keepalive: \u7CBE\u5EA6: " + accuracy + " \u7C73")
					debugLog("cy-Keepalive: \u63D0\u4F9B\u8005: " + provider)
					debugLog("cy-Keepalive: \u65F6\u95F4\u6233: " + locationTime)
					debugLog("cy-Keepalive: ========================================================")
					// 更新通知
					this.updateNotification(lat, lng, provider)
					// The notification is refreshed before the callback, so if the callback
					// throws, the exception is caught below and the notification already shows the
					// fix.
					this.locationCallback?.invoke(LocationInfo(lat, lng, alt, accuracy, speed, bearing, locationTime, provider))
				}
				else {
					debugLog("cy-Keepalive: \u4F4D\u7F6E\u672A\u66F4\u65B0\u6216\u56DE\u8C03\u95F4\u9694\u592A\u77ED\uFF0C\u8DF3\u8FC7\u56DE\u8C03")
				}
			}
			else {
				debugLog("cy-Keepalive: \u65E0\u6700\u4F73\u4F4D\u7F6E")
			}
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: \u5904\u7406\u4F4D\u7F6E\u5931\u8D25: " + e.message)
		}
		// 循环调度
		try {
			// All three conditions must still hold; otherwise the chain ends with nothing pending,
			// and only a new start resumes polling.
			if (this.handler != null && this.locationRunnable != null && this.isRunning) {
				// Read on every pass, so a change made by setPollingInterval or setConfig applies
				// from the next delay.
				val delayMs = this.config.interval.toLong()
				debugLog("cy-Keepalive: \u4E0B\u6B21\u8F6E\u8BE2\u5EF6\u8FDF ${delayMs}ms")
				this.handler!!.postDelayed(this.locationRunnable!!, delayMs)
			}
		}
		catch (e: Exception) {
			console.log("cy-Keepalive: \u8C03\u5EA6\u4E0B\u4E00\u6B21\u8F6E\u8BE2\u5931\u8D25: " + e.message)
		}
	}
	/**
	 * 判断新位置是否比当前最佳位置更好
	 */
	private fun isBetterLocation(newLocation: Location, currentBestLocation: Location?): Boolean {
		if (currentBestLocation == null) {
			return true
		}
		// 检查时间
		val timeDelta = newLocation.getTime() - currentBestLocation.getTime()
		// Fix times are in epoch milliseconds, so 30000 means 30 s; a fix more than 30 s newer
		// wins whatever its accuracy.
		val isSignificantlyNewer = timeDelta > 30000
		// 超过30秒认为显著更新
		val isSignificantlyOlder = timeDelta < -30000
		val isNewer = timeDelta > 0
		if (isSignificantlyNewer) {
			return true
		}
		else if (isSignificantlyOlder) {
			return false
		}
		// 检查精度
		val newAccuracy = newLocation.getAccuracy()
		val currentAccuracy = currentBestLocation.getAccuracy()
		var newAccNormalized = newAccuracy
		var curAccNormalized = currentAccuracy
		// An accuracy of zero or below, which means unknown, is treated as 999 m, the worst value
		// in this comparison.
		if (newAccNormalized <= 0.0f) {  // 特判 0 为 999
			newAccNormalized = 999.0f
		}
		if (curAccNormalized <= 0.0f) {
			curAccNormalized = 999.0f
		}
		// Rounds the float difference to whole metres; for example, 25.4 - 20.0 gives 5, so
		// differences under 0.5 m count as equal.
		val accuracyDelta = Math.round(newAccNormalized - curAccNormalized)
		val isLessAccurate = accuracyDelta > 0
		val isMoreAccurate = accuracyDelta < 0
		val isSignificantlyLessAccurate = accuracyDelta > 50
		// 综合判断
		return if (isMoreAccurate) {
			true
		} else if (isNewer && !isLessAccurate) {
			// Worked case: a fix 10 s newer with 30 m against 20 m gives accuracyDelta 10, less
			// accurate but not by more than 50, so the next branch returns true; a fix 10 s older
			// returns false unless it is more accurate.
			true
		} else if (isNewer && !isSignificantlyLessAccurate) {
			true
		} else {
			timeDelta > 60000
		}
	}
}
