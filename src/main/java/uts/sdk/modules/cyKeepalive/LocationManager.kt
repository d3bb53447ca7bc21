/*
 * Wraps the platform location manager and a separate foreground LocationService, keeping settings
 * and callbacks here so they outlive the service. startLocationUpdates checks permission and
 * starts the service. After a 500 ms delay it looks up the running instance and pushes the
 * interval, minimum distance, polling interval and a forwarding callback into it.
 * stopLocationUpdates stops the service and clears both callbacks, and isTracking keeps repeated
 * start or stop calls from acting twice. Separately, getLastKnownLocation and isLocationEnabled
 * query the platform manager directly, and convertLocation maps its results to LocationInfo.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager as AndroidLocationManager
import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

// 定位管理器 - 使用 Android 原生 LocationManager
open class LocationManager(private val context: Context) {
    
    // 原生定位管理器
    private var locationManager: AndroidLocationManager? = null
    
    // 定位配置
    private var config: LocationConfigInternal = createDefaultLocationConfig()

    
    // 定位更新回调
    private var locationCallback: ((LocationInfo) -> Unit)? = null
    /**
     * Receives short failure messages from the permission check and the delayed service lookup;
     * stopLocationUpdates sets it back to null.
     */
    private var errorCallback: ((String) -> Unit)? = null
    
    // 是否正在追踪
    private var isTracking: Boolean = false
    
    // 最佳位置
    private var bestLocation: Location? = null
    
    // 更新计数
    private var updateCount: Number = 0
    
    // 待设置的轮询间隔（服务未启动时暂存）
    private var pendingPollingInterval: Number = 2000
    
    init {
        // 获取系统定位管理器
        try {
            // If the lookup or cast throws, locationManager stays null: isLocationEnabled then
            // reports false, and getLastKnownLocation falls into its outer catch and returns null.
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager
        } catch (e: Exception) {
            console.log("cy-Keepalive: 获取LocationManager失败: ${e.message}")
        }
    }
    
    // 设置配置
    open fun setConfig(config: LocationConfig) {
        // Copies into the existing internal config instead of replacing it; the interval and
        // minimum distance reach the service only in the delayed step of startLocationUpdates.
        this.config.priority = config.priority
        this.config.interval = config.interval
        this.config.minDistance = config.minDistance
    }
    
    // 设置轮询间隔
    open fun setPollingInterval(intervalMs: Number) {
        // Stored first so the value survives while no service instance exists and is reapplied 500
        // ms after the next start; a running instance is updated at once.
        pendingPollingInterval = intervalMs
        getLocationServiceInstance()?.setPollingInterval(intervalMs)
    }
    
    // 获取轮询间隔
    open fun getPollingInterval(): Number {
        // Returns the stored value, not one read back from the service.
        return pendingPollingInterval
    }
    
    // 网络连接状态
    private var isNetworkConnected: Boolean = false
    
    // 设置网络状态 - 同步方法
    open fun setNetworkConnected(connected: Boolean) {
        // Reported in the log line written once the service has been wired up.
        isNetworkConnected = connected
    }
    
    // 设置回调 - 同步方法
    open fun setCallback(callback: (LocationInfo) -> Unit) {
        // The service's forwarding lambda reads this field on every delivery, so a new callback
        // takes effect without a restart.
        this.locationCallback = callback
    }
    
    open fun setErrorCallback(callback: (String) -> Unit) {
        this.errorCallback = callback
    }
    
    // 开始定位更新
    open fun startLocationUpdates(callback: (LocationInfo) -> Unit, errorCallback: ((String) -> Unit)?) {
        debugLog("cy-Keepalive: 开始启动定位服务...")
        // Callbacks are replaced before the tracking check, so calling again while running swaps
        // them on the live service instead of starting a second one.
        this.locationCallback = callback
        this.errorCallback = errorCallback
        
        if (this.isTracking) {
            debugLog("cy-Keepalive: 定位服务已在运行中")
            return
        }
        
        // 检查权限
        if (!this.checkLocationPermission()) {
            // Tracking stays false here, so a later call made after permission is granted can
            // start normally.
            console.log("cy-Keepalive: 定位权限未授予")
            this.errorCallback?.invoke("定位权限未授予")
            return
        }
        
        // Set before the service start so an overlapping call returns early; both failure paths
        // below set it back to false.
        this.isTracking = true
        this.updateCount = 0
        this.bestLocation = null
        
        // 启动前台定位服务（使用独立的 LocationService）
        val intent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
        
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground promptly or the system stops it. A start the system refuses
        // clears isTracking again, so a later call can retry.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            this.isTracking = false
            throw e
        }
        
        // 延迟设置回调（等待服务启动完成）
        setTimeout({
            // By now the service is expected to exist; if the lookup still returns null, tracking
            // is marked off and the error callback fires, so a later call can try again.
            val service = getLocationServiceInstance()
            if (service != null) {
                service.setConfig(this.config.interval, this.config.minDistance)
                service.setPollingInterval(this.pendingPollingInterval)
                // Forwards through this.locationCallback instead of capturing the current
                // callback, so once stopLocationUpdates nulls it, deliveries are dropped by the
                // safe call.
                service.locationCallback = { location -> this.locationCallback?.invoke(location) }
                debugLog("cy-Keepalive: 定位服务已启动, 网络状态: ${if (this.isNetworkConnected) "已连接" else "未连接"}, 轮询间隔: ${this.pendingPollingInterval.toString(10)}ms")
            } else {
                console.log("cy-Keepalive: LocationService实例未找到")
                this.isTracking = false
                this.errorCallback?.invoke("LocationService启动失败")
            }
        }, 500)
    }
    
    // 停止定位更新
    open fun stopLocationUpdates() {
        // Repeated stops do nothing, and the callbacks are left in place when nothing is running.
        if (!this.isTracking) {
            return
        }
        
        this.isTracking = false
        
        // 停止定位服务
        val intent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
        context.stopService(intent)
        
        // 清除回调
        this.locationCallback = null
        this.errorCallback = null
        
        debugLog("cy-Keepalive: 定位服务已停止")
    }
    
    // 获取最后已知位置
    open fun getLastKnownLocation(): LocationInfo? {
        if (!this.checkLocationPermission()) {
            return null
        }
        
        try {
            // getProviders(true) lists only enabled providers, so an empty list means there is no
            // source to read and the result is null.
            val providers = this.locationManager!!.getProviders(true)
            if (providers.size <= 0) {
                return null
            }
            
            var bestLoc: Location? = null
            for (provider in providers) {
                try {
                    val loc = this.locationManager!!.getLastKnownLocation(provider)
                    if (loc != null) {
                        // Keeps the newest fix, not the most accurate one: with gps at time 1000
                        // and network at time 2000, the network fix wins.
                        if (bestLoc == null || loc.getTime() > bestLoc.getTime()) {
                            bestLoc = loc
                        }
                    }
                } catch (e: Exception) {
                    // 忽略单个提供者的错误
                }
            }
            
            if (bestLoc != null) {
                return this.convertLocation(bestLoc)
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 获取最后位置失败: ${e.message}")
        }
        
        return null
    }
    
    // 检查是否正在追踪
    open fun isTrackingLocation(): Boolean {
        return this.isTracking
    }
    
    // 检查定位服务是否可用
    open fun isLocationEnabled(): Boolean {
        if (this.locationManager == null) {
            return false
        }
        
        try {
            // From Android P the single system location switch is read instead of the provider
            // list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return this.locationManager!!.isLocationEnabled()
            } else {
                // 老版本检查是否有已开启的定位提供者
                val providers = this.locationManager!!.getProviders(true)
                return providers.size > 0
            }
        } catch (e: Exception) {
            return false
        }
    }
    
    // 请求定位权限
    open fun requestLocationPermission() {
        // 注意：在 uni-app 环境中，权限请求应该在前端使用 uni.authorize 或相关 API
        // 这里只是记录日志，实际权限请求需要在前端页面中完成
        debugLog("cy-Keepalive: requestLocationPermission - 请在前端使用 uni.authorize 或相关API请求权限")
    }
    
    // 检查定位权限
    private fun checkLocationPermission(): Boolean {
        // Before Android M, location permissions are granted at install, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        
        try {
            val fineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            // Either fine or coarse permission is enough to count as granted.
            return fineLocation == PackageManager.PERMISSION_GRANTED || 
                   coarseLocation == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            return false
        }
    }
    
    // 转换原生位置到 UTS 位置信息
    private fun convertLocation(location: Location): LocationInfo {
        val latitude = location.latitude
        val longitude = location.longitude
        // Missing altitude, speed and bearing are reported as 0.0.
        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        val accuracy = location.accuracy
        val speed = if (location.hasSpeed()) location.speed else 0.0
        val bearing = if (location.hasBearing()) location.bearing else 0.0
        val timestamp = location.time
        val provider = location.provider
        
        // 确保精度值有效
        val validAccuracy = if (accuracy > 0) accuracy else 0.0
        val validSpeed = if (speed < 0) 0.0 else speed
        val validBearing = if (bearing < 0) 0.0 else bearing
        
        // A null provider name becomes "unknown", because LocationInfo declares provider as a
        // non-null String.
        return LocationInfo(
            latitude, longitude, altitude, 
            validAccuracy, validSpeed, validBearing, 
            timestamp, provider ?: "unknown"
        )
    }
    
}
