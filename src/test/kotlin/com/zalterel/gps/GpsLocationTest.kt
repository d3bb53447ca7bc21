/*
 * Robolectric tests for the xtfGpslocation script entries, GpsTool, GpsTool_bks and GpsService,
 * driven the way a page would drive them. Each test builds a fresh activity, registers it with
 * UTSAndroid and clears GpsTool's location manager. Permissions, the provider switch and GPS fixes
 * are then controlled through Robolectric shadows. Most entries answer either with six numbers
 * (type, latitude, longitude, speed, altitude, bearing) or with one LoctionData. Tests idle the
 * main looper before asserting wherever an answer is queued on it.
 */
package com.zalterel.gps

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.xtfGpslocation.LocDataJSONObject
import uts.sdk.modules.xtfGpslocation.LoctionData
import uts.sdk.modules.xtfGpslocation.getLastLocationByJs
import uts.sdk.modules.xtfGpslocation.getLastLocationsByJs
import uts.sdk.modules.xtfGpslocation.isHavePermisionByJs
import uts.sdk.modules.xtfGpslocation.isProviderEnabledByJs
import uts.sdk.modules.xtfGpslocation.onStartLocByJs
import uts.sdk.modules.xtfGpslocation.onStartLocsByJs
import uts.sdk.modules.xtfGpslocation.openLocSettingByJs
import uts.sdk.modules.xtfGpslocation.requestBackgroundLocPerByJs
import uts.sdk.modules.xtfGpslocation.requestPermisonByJs
import uts.sdk.modules.xtfGpslocation.startByJs
import uts.sdk.modules.xtfGpslocation.startsByJs
import uts.sdk.modules.xtfGpslocation.stopByJs

@RunWith(RobolectricTestRunner::class)
class GpsLocationTest {
    private lateinit var activity: Activity
    private lateinit var locations: LocationManager
    private val calls = mutableListOf<List<Any?>>()
    /**
     * Shared recorder that appends each invocation's argument list, so calls[i] is the i-th answer
     * across every entry used in a test.
     */
    private val callback = UTSCallback { calls.add(it) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        GpsTool.locationManager = null  // a new application each test
        locations = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Grants at the application level; the permission checks behind the ...ByJs entries then see
     * the permission as held.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    /**
     * Builds a GPS fix with speed 2, altitude 30, bearing 90, accuracy 5 and vertical accuracy 3,
     * the values the assertions look for. It is stamped with the current wall and elapsed times.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; speed = 2f; altitude = 30.0; bearing = 90f; accuracy = 5f
        verticalAccuracyMeters = 3f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    /**
     * Converts an argument list to doubles, so Int and Double answers compare equal.
     */
    private fun numbers(call: List<Any?>) = call.map { (it as Number).toDouble() }
    /**
     * For entries whose callback receives a single LoctionData.
     */
    private fun data(i: Int) = calls[i][0] as LoctionData
    /**
     * Looks up the app's drawable named icon, which the notification tests expect as the small
     * icon.
     */
    private fun icon() = activity.resources.getIdentifier("icon", "drawable", activity.packageName)
    /**
     * Pops the next service start recorded on the application; the test that expects none reads
     * the shadow directly.
     */
    private fun startedService(): Intent = shadowOf(activity.application).nextStartedService

    @Test
    fun permissionsFollowTheUsersAnswer() {
        assertFalse(isHavePermisionByJs(ACCESS_FINE_LOCATION))
        // The first request is answered on idle while the permission is still missing, so it gives
        // false. The second sees the grant made before idling and gives true.
        requestPermisonByJs(ACCESS_FINE_LOCATION, callback)
        idle()                      // refused
        requestPermisonByJs(ACCESS_FINE_LOCATION, callback)
        grant(ACCESS_FINE_LOCATION) // granted while asked
        idle()
        assertEquals(listOf(listOf(false), listOf(true)), calls)
        assertTrue(isHavePermisionByJs(ACCESS_FINE_LOCATION))

        // With fine location already held, the background request asks for
        // ACCESS_BACKGROUND_LOCATION alone.
        requestBackgroundLocPerByJs()
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun backgroundPermissionIsAskedAfterFineLocation() {
        // Without fine location, the entry asks for that first. It asks for background location
        // only after the grant has been processed on the looper.
        requestBackgroundLocPerByJs()
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        grant(ACCESS_FINE_LOCATION)
        idle()
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun gpsSwitchAndSettings() {
        // isProviderEnabledByJs follows the GPS provider's switch both ways.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(isProviderEnabledByJs())
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(isProviderEnabledByJs())
        openLocSettingByJs()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun lastLocationWithAndWithoutFix() {
        grant(ACCESS_FINE_LOCATION)
        // No fix exists yet. The number entry answers type 2 with five zeros, and the LoctionData
        // entry answers msg failed.
        getLastLocationByJs(UTSCallback { calls.add(it) })
        getLastLocationsByJs(UTSCallback { calls.add(it) })
        idle()
        assertEquals(listOf(2.0, 0.0, 0.0, 0.0, 0.0, 0.0), numbers(calls[0]))
        assertEquals("failed", data(1).msg)

        // With a cached GPS fix, GpsTool.getLastLocation returns lat, lng, speed, altitude,
        // bearing, accuracy and vertical accuracy joined by commas. Both entries then answer with
        // type 0.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.5))
        getLastLocationByJs(UTSCallback { calls.add(it) })
        getLastLocationsByJs(UTSCallback { calls.add(it) })
        assertEquals("31.2,121.5,2.0,30.0,90.0,5.0,3.0", GpsTool.getLastLocation())
        idle()
        assertEquals(listOf(0.0, 31.2, 121.5, 2.0, 30.0, 90.0), numbers(calls[2]))
        val last = data(3)
        assertEquals("success last", last.msg)
        assertEquals(listOf(0.0, 31.2, 121.5, 2.0, 30.0, 90.0, 5.0, 3.0),
            listOf(last.type, last.lat, last.lng, last.speed, last.altitude, last.bearing, last.accuracy!!, last.altitudeAcuracy!!).map { it.toDouble() })
    }

    @Test
    fun lastLocationWithoutPermission() {
        // Without location permission all three entries fail. The number answers are type 2 with
        // zeros, and the LoctionData answer carries type 2 and msg failed no permission.
        getLastLocationByJs(UTSCallback { calls.add(it) })
        getLastLocationsByJs(UTSCallback { calls.add(it) })
        onStartLocByJs(LocDataJSONObject(), UTSCallback { calls.add(it) })
        idle()
        assertEquals(listOf(2.0, 0.0, 0.0, 0.0, 0.0, 0.0), numbers(calls[0]))
        assertEquals("failed no permission", data(1).msg)
        assertEquals(2, data(1).type)
        assertEquals(listOf(2.0, 0.0, 0.0, 0.0, 0.0, 0.0), numbers(calls[2]))
    }

    @Test
    fun liveTrackingReportsTheCachedFixThenEachNewOneUntilStopped() {
        grant(ACCESS_FINE_LOCATION)
        // The cached fix at 31.2 is reported first as type 0, and the simulated fix at 31.3 as
        // type 1. The fix sent after stopByJs(false) is not reported, which leaves exactly two
        // answers.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.5))
        startByJs(LocDataJSONObject().apply { time = 1000 }, callback)
        idle()
        shadowOf(locations).simulateLocation(fix(31.3, 121.6))
        idle()
        stopByJs(false)
        shadowOf(locations).simulateLocation(fix(31.4, 121.7))
        idle()
        assertEquals(listOf(listOf(0.0, 31.2, 121.5, 2.0, 30.0, 90.0), listOf(1.0, 31.3, 121.6, 2.0, 30.0, 90.0)), calls.map { numbers(it) })
    }

    @Test
    fun timeZeroStopsAfterTheFirstFix() {
        grant(ACCESS_FINE_LOCATION)
        // With time 0 and getLastFast off, only the first simulated fix is answered; the second
        // produces nothing.
        onStartLocsByJs(LocDataJSONObject().apply { getLastFast = false; time = 0 }, callback)
        idle()
        shadowOf(locations).simulateLocation(fix(31.3, 121.6))
        idle()
        shadowOf(locations).simulateLocation(fix(31.4, 121.7))
        idle()
        assertEquals(1, calls.size)
        assertEquals(31.3, data(0).lat.toDouble(), 0.0)
    }

    @Test
    fun startsReportsSuccessWithAllValues() {
        grant(ACCESS_FINE_LOCATION)
        // startsByJs answers a LoctionData with msg success. Its eight numeric fields mirror the
        // simulated fix, with type 1 for a live fix.
        startsByJs(LocDataJSONObject().apply { getLastFast = false; time = 1000; distance = 0 }, callback)
        idle()
        shadowOf(locations).simulateLocation(fix(31.3, 121.6))
        idle()
        assertEquals("success", data(0).msg)
        assertEquals(listOf(1.0, 31.3, 121.6, 2.0, 30.0, 90.0, 5.0, 3.0),
            data(0).let { listOf(it.type, it.lat, it.lng, it.speed, it.altitude, it.bearing, it.accuracy!!, it.altitudeAcuracy!!) }.map { it.toDouble() })
    }

    @Test
    fun startLocationGivesLatitudeAndLongitude() {
        grant(ACCESS_FINE_LOCATION)
        // Uses GpsTool directly, initialised with the activity. The listener receives only the
        // latitude and longitude of each fix.
        GpsTool.init(activity)
        val got = mutableListOf<Pair<Double, Double>>()
        GpsTool.startLocation(1000, 0, object : GpsTool.OnLocationListener {
            override fun onGetLocation(latitude: Double, longitude: Double) { got.add(latitude to longitude) }
            override fun onGpsState(havePermission: Boolean, errMessage: String) {}
        })
        shadowOf(locations).simulateLocation(fix(31.3, 121.6))
        idle()
        assertEquals(listOf(31.3 to 121.6), got)
    }

    @Test
    fun backgroundTrackingRunsTheServiceWithItsNotification() {
        // Background tracking with both permissions starts GpsService. The test builds the service
        // from the recorded intent and checks its foreground notification against the given title,
        // content and icon.
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        startByJs(LocDataJSONObject().apply { backgroud = true; title = "Tracking"; content = "on the way"; getLastFast = false }, callback)
        val service = Robolectric.buildService(GpsService::class.java, startedService()).create().startCommand(0, 1).get()
        var shown = shadowOf(service).lastForegroundNotification
        assertEquals("Tracking", shown.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("on the way", shown.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(icon(), shown.smallIcon.resId)

        // updateNotifation records a new start of the service. Delivering that intent replaces the
        // foreground notification's title.
        GpsTool.updateNotifation(activity, "Tracking 2", "still going", icon())
        service.onStartCommand(startedService(), 0, 2)
        shown = shadowOf(service).lastForegroundNotification
        assertEquals("Tracking 2", shown.extras.getCharSequence(Notification.EXTRA_TITLE))

        // stopByJs(true) stops GpsService, and in this test nothing reaches the callback.
        stopByJs(true)
        assertEquals(GpsService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        assertTrue(calls.isEmpty())

        // With GpsTool's context cleared, a freshly created service still builds a notification
        // whose tap intent targets android.app.Activity.
        GpsTool.context = null      // restarted by the system in a new process
        val restarted = Robolectric.buildService(GpsService::class.java).create().get()
        val tap = shadowOf(shadowOf(restarted).lastForegroundNotification.contentIntent).savedIntent
        assertEquals("android.app.Activity", tap.component!!.className)
    }

    @Test
    fun backgroundTrackingWithoutThatPermissionFails() {
        grant(ACCESS_FINE_LOCATION)
        // With only fine location held, startByJs answers type 2 with zeros and startsByJs answers
        // msg failed no backgroud permission. No service is started.
        startByJs(LocDataJSONObject().apply { backgroud = true; getLastFast = false }, callback)
        startsByJs(LocDataJSONObject().apply { backgroud = true; getLastFast = false }, UTSCallback { calls.add(it) })
        assertEquals(listOf(2.0, 0.0, 0.0, 0.0, 0.0, 0.0), numbers(calls[0]))
        assertEquals("failed no backgroud permission", data(1).msg)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun showNotificationUsesDefaultsAndCarriesItsData() {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The first call passes a channel, id 41 and JSON data, and the data comes back on the tap
        // intent. The second passes empty channel fields and id 0. The assertions then expect id
        // 9988772, channel notifation with no sound, auto-cancel set, and payload with type 3 on
        // the tap intent.
        GpsTool.showNotification(activity, "trip", "Trips", "Arrived", "Gate 3", icon(), icon(), true, "{\"trip\":9}", 41, 2, true)
        GpsTool.showNotification(activity, "", "", "Hello", "text", icon(), icon(), false, "payload", 0, 3, true)
        assertEquals("{\"trip\":9}", shadowOf(shadowOf(nm).getNotification(41).contentIntent).savedIntent.getStringExtra("data"))
        val shown = shadowOf(nm).getNotification(9988772)
        assertEquals("notifation", shown.channelId)
        assertEquals("通知", nm.getNotificationChannel("notifation").name)
        assertNull(nm.getNotificationChannel("notifation").sound)
        assertTrue(shown.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("payload", tap.getStringExtra("data"))
        assertEquals(3, tap.getIntExtra("type", -1))

        // GpsTool_bks keeps the given channel id, and for this call the assertion expects
        // FLAG_AUTO_CANCEL to be unset.
        GpsTool_bks.showNotification(activity, "news", "News", "Hi", "text", icon(), icon(), true, "", 5, 1)
        val other = shadowOf(nm).getNotification(5)
        assertEquals("news", other.channelId)
        assertTrue(other.flags and Notification.FLAG_AUTO_CANCEL == 0)
        // A second call with id 6 carries its own data string on its tap intent.
        GpsTool_bks.showNotification(activity, "news", "News", "Later", "text", icon(), icon(), true, "late", 6, 4)
        assertEquals("late", shadowOf(shadowOf(nm).getNotification(6).contentIntent).savedIntent.getStringExtra("data"))
    }

    @Test
    fun fusedTrackingPollsTheLastLocationUntilStopped() {
        val got = mutableListOf<Any>()
        val listener = object : GpsTool_bks.OnLocationListener {
            override fun onGetLocation(latitude: Double, longitude: Double) { got.add(latitude to longitude) }
            override fun onGpsState(havePermission: Boolean, errMessage: String) { got.add(havePermission to errMessage) }
        }
        GpsTool_bks.init(activity)
        // Without permission, startLocation reports only through onGpsState, with false and 无权限.
        GpsTool_bks.startLocation(0, 0, listener)
        assertEquals(listOf<Any>(false to "无权限"), got)

        grant(ACCESS_FINE_LOCATION)
        // With permission and a cached fix, interval 0 delivers that fix once after idling.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.5))
        got.clear()
        GpsTool_bks.startLocation(0, 0, listener)
        idle()
        assertEquals(listOf<Any>(31.2 to 121.5), got)

        got.clear()
        // Interval 50: twenty rounds of a real 20 ms sleep plus idling must give at least three
        // polls. After stopLocation and a 100 ms settle, the count must not grow over a further
        // 200 ms.
        GpsTool_bks.startLocation(50, 0, listener)
        repeat(20) { Thread.sleep(20); idle() }
        GpsTool_bks.stopLocation()
        Thread.sleep(100); idle()
        val polled = got.size
        assertTrue(polled >= 3)
        Thread.sleep(200); idle()
        assertEquals(polled, got.size)
    }

    @Test
    fun fusedServiceCallsShowTheSameNotification() {
        GpsTool_bks.init(activity)
        // GpsTool_bks.startService starts the same GpsService, so the foreground notification is
        // checked the same way as for GpsTool.
        GpsTool_bks.startService(activity, "Fused", "running", icon())
        val service = Robolectric.buildService(GpsService::class.java, startedService()).create().get()
        assertEquals("Fused", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE))
        GpsTool_bks.updateNotifation(activity, "Fused 2", "running", icon())
        service.onStartCommand(startedService(), 0, 2)
        assertEquals("Fused 2", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE))
        GpsTool_bks.stopService(activity)
        assertEquals(GpsService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }
}
