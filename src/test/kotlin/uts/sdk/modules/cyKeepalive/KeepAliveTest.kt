/*
 * Robolectric tests for the cyKeepalive module, reached as a page's script reaches it: the id from
 * KeepLiveByJs is turned into a KeepLiveInterfaceByJsProxy, whose ...ByJs methods are called. Each
 * test sets up an activity, hands it to UTSAndroid, and replaces media playback with a shadow that
 * records every MediaPlayer created. Callback answers collect in calls, one entry per invocation.
 * Timed behaviour is checked by advancing the main looper's clock, alarms by firing them through
 * the AlarmManager shadow, and services by building them from the intents the module started.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.app.NotificationManager as SystemNotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager as SystemLocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    private lateinit var keepLive: KeepLiveInterfaceByJsProxy
    private lateinit var notifications: SystemNotificationManager
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener
     * set in setUp.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val calls = mutableListOf<Any?>()
    /**
     * Timer callbacks receive no arguments and are recorded as tick; every other callback is
     * recorded by its first argument.
     */
    private fun record() = UTSCallback { calls.add(if (it.isEmpty()) "tick" else it[0]) }

    @Before
    fun setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so players can
        // be prepared and started in the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        UTSAndroid.setUniActivity(activity)
        // KeepLiveByJs returns an id, and the proxy for that id is fetched from the bridge.
        keepLive = UTSBridge.getJavaScriptClassInstance(KeepLiveByJs()) as KeepLiveInterfaceByJsProxy
        notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as SystemNotificationManager
    }

    @After
    fun tearDown() = keepLive.setDebugLogEnabledByJs(false)

    /**
     * Advances the main looper's clock by ms and runs each task that falls due; 0 runs only what
     * is already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun shown(id: Int): Notification? = shadowOf(notifications).getNotification(id)
    private fun title(id: Int) = shown(id)!!.extras.getCharSequence(Notification.EXTRA_TITLE)
    /**
     * Pops the next started activity; the checks that expect none read the shadow directly.
     */
    private fun nextStarted(): Intent = shadowOf(activity.application).nextStartedActivity
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    /**
     * Shadow of the most recently created player.
     */
    private fun shadowPlayer() = shadowOf(players.last())

    @Test
    fun registerShowsTheNotificationAndPlaysMusicUntilUnregistered() {
        // Register posts notification 6234542 with title app, text app is running, channel
        // keeplive and the app's icon. It also starts exactly one looping player.
        keepLive.registerByJs()
        val shown = shown(6234542)!!
        assertEquals("app", title(6234542))
        assertEquals("app is running", shown.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("keeplive", shown.channelId)
        assertEquals(activity.resources.getIdentifier("icon", "drawable", activity.packageName), shown.smallIcon.resId)
        assertTrue(keepLive.isRunningByJs())
        assertTrue(players.single().isPlaying && players.single().isLooping)

        // After a 300 ms sleep the live time reads at least 300; restartByJs then brings it back
        // under 300.
        Thread.sleep(300)
        keepLive.registerByJs()     // a second register changes nothing
        assertEquals(1, players.size)
        assertTrue(keepLive.getLiveTimeByJs().toInt() >= 300)
        keepLive.restartByJs()
        assertTrue(keepLive.getLiveTimeByJs().toInt() < 300)

        // A wake lock and a one-second timer are started first. Unregister must then release the
        // lock, stop the timer (no ticks in the next 3 s), end the player, remove the notification
        // and reset the live time to 0.
        keepLive.acquireByJs(0)
        keepLive.onStartCSystemTimerByJs(1, record())
        keepLive.unregisterByJs()
        assertNull(shown(6234542))
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer().state)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        idleFor(3000)
        assertTrue(calls.isEmpty())
        assertFalse(keepLive.isRunningByJs())
        assertEquals(0, keepLive.getLiveTimeByJs().toInt())
        keepLive.unregisterByJs()   // while stopped: nothing to do
    }

    @Test
    fun notificationSettersChangeTheShownNotification() {
        keepLive.registerByJs()
        keepLive.setTitleByJs("Orders")
        keepLive.setContentByJs("3 new")
        keepLive.setSmallIconByJs("icon")
        keepLive.setLargeIconByJs("icon")
        keepLive.setChannelIdByJs("orders")
        keepLive.setChannelNameByJs("Orders")
        keepLive.setChannelImportanceByJs(3.0)
        keepLive.setLockscreenVisibilityByJs(0.0)
        keepLive.enableVibrationByJs(true)
        keepLive.setNotifaicationSoundEnableByJs(true)
        keepLive.setNotifationIdByJs(7.0)
        keepLive.setNotifationMsgGroupByJs("shop")
        keepLive.setNotifationExterDataByJs("order-42")
        keepLive.setAutoCancelByJs(false)
        // The setters take effect only on updateNotificationByJs. The notification moves to id 7
        // with group shop, a large icon and order-42 under notificationData. Channel orders gets
        // vibration, lockscreen visibility 0 and, from the argument 3, IMPORTANCE_HIGH.
        keepLive.updateNotificationByJs()
        val shown = shown(7)!!
        assertEquals("Orders", title(7))
        assertEquals("shop", shown.group)
        assertNotNullLargeIcon(shown)
        val channel = notifications.getNotificationChannel("orders")
        assertEquals(SystemNotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate())
        assertEquals(0, channel.lockscreenVisibility)
        assertEquals("order-42", shadowOf(shown.contentIntent).savedIntent.getStringExtra("notificationData"))

        // Notifications 7 and 8 now differ in group, so cancelling group shop removes only 7.
        // cancelNotifationByJs then removes a notification by id.
        keepLive.setNotifationIdByJs(8.0)
        keepLive.setNotifationMsgGroupByJs("news")
        keepLive.updateNotificationByJs()
        keepLive.cancelGroupNotifaonByJs("shop")
        assertNull(shown(7))
        assertEquals("news", shown(8)!!.group)
        keepLive.setNotifationIdByJs(7.0)
        keepLive.updateNotificationByJs()
        keepLive.cancelNotifationByJs(7.0)
        assertNull(shown(7))
    }

    private fun assertNotNullLargeIcon(shown: Notification) = assertTrue(shown.getLargeIcon() != null)

    @Test
    fun notificationSettingsPageAndItsAnswer() {
        assertTrue(keepLive.checkAppNotificationByJs())
        keepLive.goNotificationSettingByJs()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().action)

        // This opens the same settings page and answers once the activity resumes. Disabling
        // notifications while paused yields a single false, and the later pause and resume add no
        // second answer.
        keepLive.onOpenNotificationSettingByJs(record())
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().action)
        controller.pause()
        shadowOf(notifications).setNotificationsEnabled(false)
        controller.resume()
        controller.pause().resume()
        assertEquals(listOf<Any?>(false), calls)
        assertFalse(keepLive.checkAppNotificationByJs())
    }

    @Test
    fun aTapOnTheNotificationHandsItsDataToTheListener() {
        // The extra data is set before register, so it travels on the notification's tap intent. A
        // new activity started with that intent hands order-42 to the click listener.
        keepLive.setNotifationExterDataByJs("order-42")
        keepLive.onAddNotificationClickListenerByJs(record())
        keepLive.registerByJs()
        val tap = shadowOf(shown(6234542)!!.contentIntent).savedIntent
        controller.pause().stop()
        Robolectric.buildActivity(Activity::class.java, tap).setup()
        controller.destroy()
        assertEquals(listOf<Any?>("order-42"), calls)
    }

    @Test
    fun musicFollowsItsSettings() {
        // A volume set before register reaches the player as 0.5. A later change reaches the
        // running player, and disabling music ends it.
        keepLive.setMusicIdByJs("music")
        keepLive.setMusicVolByJs(0.5)
        keepLive.registerByJs()
        assertEquals(0.5f, shadowPlayer().leftVolume)
        keepLive.setMusicVolByJs(0.25)
        assertEquals(0.25f, shadowPlayer().rightVolume)
        keepLive.setBackgroundMusicEnabledByJs(false)
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer().state)

        // An unknown track name leaves the player count at one, so the restart creates no player.
        keepLive.setMusicIdByJs("no_such_track")
        keepLive.setBackgroundMusicEnabledByJs(true)
        keepLive.restartByJs()
        assertEquals(1, players.size)

        // A MusicManager started twice ends the player its first start created, which is
        // players[1].
        val music = MusicManager(activity)
        music.start()
        music.start()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }

    @Test
    fun wakeAndWifiLocksAndBatteryOptimization() {
        // The wake lock keeps the given flags and gets the tag cy-Keepalive: plus the given name.
        // It is held after acquire until releaseAcquireByJs.
        keepLive.setWakeLockByJs(PowerManager.SCREEN_DIM_WAKE_LOCK, "sync")
        keepLive.acquireByJs(60000)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        assertEquals("cy-Keepalive:sync", shadowOf(lock).tag)
        keepLive.releaseAcquireByJs()
        assertFalse(lock.isHeld)

        val wifi = shadowOf(activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // Locking and unlocking are counted on the application context's WifiManager.
        keepLive.wifilockByJs()
        assertEquals(1, wifi.activeLockCount)
        keepLive.wifiunlockByJs()
        assertEquals(0, wifi.activeLockCount)

        // While the package is not ignoring optimizations, a request opens the request screen.
        // Once it is marked as ignoring them, a further request starts nothing.
        assertFalse(keepLive.isIgnoringBatteryOptimizationsByJs())
        keepLive.requestIgnoreBatteryOptimizationsByJs()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().action)
        keepLive.openBatteryOptimizationSettingsByJs()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().action)
        shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertTrue(keepLive.isIgnoringBatteryOptimizationsByJs())
        keepLive.requestIgnoreBatteryOptimizationsByJs()
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun appStateListeners() {
        // Expected answers in order: true on the first pause (a second pause adds nothing), false
        // on resume, false for screen off, true for screen on, true for a connected network, false
        // for no network.
        keepLive.onAddBackgroundCallbackByJs(record())
        keepLive.onAddScreenListenerCallbackByJs(record())
        keepLive.onNetworkStatusChangeByJs(record())
        controller.pause()
        controller.pause()
        controller.resume()
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        val connectivity = shadowOf(activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The receiver reads the active network only when it runs. The looper must therefore run
        // before the network info is cleared, or both broadcasts would report false.
        idleFor(0)
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleFor(0)
        assertEquals(listOf<Any?>(true, false, false, true, true, false), calls)
    }

    @Test
    fun appControl() {
        // Launching by package name starts that package's launch activity; an unknown package
        // starts nothing.
        keepLive.doStartApplicationWithPackageNameByJs(activity.packageName)
        assertEquals("android.app.Activity", nextStarted().component!!.className)
        keepLive.doStartApplicationWithPackageNameByJs("no.such.app")
        assertNull(shadowOf(activity.application).nextStartedActivity)
        keepLive.goAndroidSystemAppSettingByJs()
        val settings = nextStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        // toBackgroundByJs starts the home screen. hideRecentTaskByJs(true) finishes and removes
        // the app's task, while false leaves it in place.
        keepLive.toBackgroundByJs()
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME))
        val task = ShadowAppTask.newInstance()
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setAppTasks(listOf(task))
        keepLive.hideRecentTaskByJs(false)
        assertFalse(shadowOf(task).isFinishedAndRemoved)
        keepLive.hideRecentTaskByJs(true)
        assertTrue(shadowOf(task).isFinishedAndRemoved)
        keepLive.setAutoStartEnableByJs(true)
    }

    @Test
    fun crashRestartSchedulesTheAppAndEndsTheProcess() {
        // The default handler is saved and restored in finally, because enabling crash restart
        // replaces it for the whole process.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            keepLive.setCrashRestartUIEnabledByJs(true)
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // Enabling a second time keeps the same CrashHandler installed.
            keepLive.setCrashRestartUIEnabledByJs(true)
            assertTrue(handler is CrashHandler && handler === Thread.getDefaultUncaughtExceptionHandler())
            // Calling the handler directly marks the process as killed and leaves exactly one
            // alarm, whose intent opens android.app.Activity.
            handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            val alarm = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
            assertEquals("android.app.Activity", shadowOf(alarm.operation).savedIntent.component!!.className)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun systemTimerTicksEveryIntervalUntilCancelled() {
        // With a 1 s interval, 3.5 s of looper time gives ticks at 1, 2 and 3 s, and 3 s after
        // cancelling adds none. At 0.5 s, one second adds ticks at 0.5 and 1.0, and clearAll stops
        // the rest, for 5 in total.
        keepLive.onStartCSystemTimerByJs(1, record())
        idleFor(3500)
        assertEquals(3, calls.size)
        keepLive.cancelCSystemTimerByJs()
        idleFor(3000)
        assertEquals(3, calls.size)
        keepLive.onStartCSystemTimerByJs(0.5, record())
        idleFor(1000)
        keepLive.clearAllCTimerByJs()
        idleFor(3000)
        assertEquals(5, calls.size)
    }

    @Test
    fun alarmTaskFiresAtItsStartThenEveryInterval() {
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val start = System.currentTimeMillis() + 60000
        // The first alarm is set exactly at start. Firing it records one tick and schedules the
        // next about 30 s from now (within 1 s), and cancelling leaves no alarm.
        keepLive.startAleraTaskByJs(start, 30000, record())
        assertEquals(start, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idleFor(0)
        assertEquals(1, calls.size)
        assertEquals(System.currentTimeMillis() + 30000.0, alarms.peekNextScheduledAlarm()!!.triggerAtTime.toDouble(), 1000.0)
        keepLive.cancleAleraTaskByJs()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // With interval 0, firing records a tick and schedules nothing further.
        keepLive.startAleraTaskByJs(start, 0, record())
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idleFor(0)
        assertEquals(2, calls.size)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun permissions() {
        assertFalse(keepLive.checkPermissionByJs(ACCESS_FINE_LOCATION).granted)
        keepLive.requestPermissionByJs(ACCESS_FINE_LOCATION, record())
        // The grant lands before the looper runs, so the queued request answers true.
        grant(ACCESS_FINE_LOCATION)
        idleFor(0)
        assertEquals(listOf<Any?>(true), calls)
        assertTrue(keepLive.checkPermissionByJs(ACCESS_FINE_LOCATION).granted)

        // hasPermissionsByJs maps each name to its granted state.
        val has = keepLive.hasPermissionsByJs(_uA(ACCESS_FINE_LOCATION, CAMERA))
        assertEquals(true, has[ACCESS_FINE_LOCATION])
        assertEquals(false, has[CAMERA])
        // The batch request answers a PermissionRequestResult with fine location granted and
        // camera denied. The single request has a null callback and adds nothing, so the result is
        // calls[1].
        keepLive.requestPermissionsByJs(_uA(ACCESS_FINE_LOCATION, CAMERA), record())
        keepLive.requestPermissionByJs(CAMERA, null)
        idleFor(0)
        val result = calls[1] as PermissionRequestResult
        assertFalse(result.allGranted)
        assertEquals(listOf(ACCESS_FINE_LOCATION), result.granted)
        assertEquals(listOf(CAMERA), result.denied)

        // Both the permission and app settings entries open the app details page; the location
        // entry opens the location source screen.
        keepLive.openPermissionSettingsByJs()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        keepLive.openAppSettingsByJs()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        keepLive.openLocationSettingsByJs()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().action)
    }

    /**
     * A GPS fix at the given latitude and time, with the longitude 121.5 and accuracy 10 that the
     * assertions expect.
     */
    private fun fix(lat: Double, time: Long) = Location(SystemLocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 121.5; accuracy = 10f; this.time = time; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun locationUpdatesReachTheCallbackUntilStopped() {
        val locations = activity.getSystemService(Context.LOCATION_SERVICE) as SystemLocationManager
        val errors = mutableListOf<Any?>()
        // Without permission the error callback receives 定位权限未授予. There is no last known location,
        // even after the grant, until a fix has been recorded.
        keepLive.startLocationUpdatesByJs(record(), UTSCallback { errors.add(it[0]) })
        assertEquals(listOf<Any?>("定位权限未授予"), errors)
        assertNull(keepLive.getLastKnownLocationByJs())

        grant(ACCESS_FINE_LOCATION)
        assertNull(keepLive.getLastKnownLocationByJs())
        // LocationConfigJSONObject here belongs to the module, and so does LocationManager below;
        // Android's LocationManager is imported as SystemLocationManager.
        keepLive.setLocationConfigByJs(LocationConfigJSONObject().apply { priority = 1; interval = 3000; minDistance = 0 })
        // The 500 ms polling interval reads back as 500 from the module, but the running service
        // reports 1000.
        keepLive.setLocationPollingIntervalByJs(500)
        assertEquals(500, keepLive.getLocationPollingIntervalByJs().toInt())
        keepLive.startLocationUpdatesByJs(record(), null)
        val started = shadowOf(activity.application).nextStartedService
        // The service is built from the recorded start intent and started once. After a cached fix
        // appears, 2 s of looper time delivers exactly one LocationInfo with the fix's values and
        // provider gps.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        idleFor(600)
        assertEquals(1000, service.getPollingInterval().toInt())   // the floor
        shadowOf(locations).setLastKnownLocation(SystemLocationManager.GPS_PROVIDER, fix(31.3, System.currentTimeMillis()))
        idleFor(2000)
        val info = calls.single() as LocationInfo
        assertEquals(listOf(31.3, 121.5, 10.0), listOf(info.latitude, info.longitude, info.accuracy).map { it.toDouble() })
        assertEquals("gps", info.provider)

        // Stopping stops LocationService, whose onDestroy is called by hand here. The last fix
        // stays readable afterwards.
        keepLive.stopLocationUpdatesByJs()
        assertEquals(LocationService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        service.onDestroy()
        assertEquals(31.3, keepLive.getLastKnownLocationByJs()!!.latitude.toDouble(), 0.0)
        assertTrue(keepLive.isLocationEnabledByJs())
        shadowOf(locations).setLocationEnabled(false)
        assertFalse(keepLive.isLocationEnabledByJs())
        keepLive.requestLocationPermissionByJs()

        // A service created without a start intent gets a null intent in onStartCommand. It
        // answers START_STICKY and shows foreground notification 10087.
        val restarted = Robolectric.buildService(LocationService::class.java).create().get()
        assertEquals(Service.START_STICKY, (restarted as Service).onStartCommand(null, 0, 1))
        assertEquals(10087, shadowOf(restarted).lastForegroundNotificationId)
        restarted.onDestroy()

        // The wrapper throws on the first startForegroundService. startLocationUpdates lets that
        // exception through, and the second attempt starts LocationService.
        var refusals = 1
        val manager = LocationManager(object : ContextWrapper(activity.application) {
            override fun startForegroundService(service: Intent): ComponentName? =
                if (refusals-- > 0) throw IllegalStateException("from the background") else super.startForegroundService(service)
        })
        assertThrows(IllegalStateException::class.java) { manager.startLocationUpdates({}, null) }
        manager.startLocationUpdates({}, null)
        assertEquals(LocationService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun debugLog() {
        keepLive.setDebugLogEnabledByJs(true)
        assertTrue(keepLive.isDebugLogEnabledByJs())
        keepLive.setDebugLogEnabledByJs(false)
        assertFalse(keepLive.isDebugLogEnabledByJs())
    }
}
