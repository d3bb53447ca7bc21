// Stand-in for the Play services location client (play-services-location), which only talks to the
// Google Play services app that no host here has. Only the members GpsTool_bks calls, done through
// Android's LocationManager; its tasks are the real play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

class LocationRequest(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private var intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f
        /**
         * The priority is ignored in this stub, while the Play services builder keeps it in the
         * request.
         */
        fun setPriority(priority: Int) = this
        fun setIntervalMillis(intervalMillis: Long) = apply { this.intervalMillis = intervalMillis }
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val manager: LocationManager) {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest fix that any enabled provider holds, or null; fails without location permission. */
    fun getLastLocation(): Task<Location> = try {
        Tasks.forResult(manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time })
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> = try {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        // Only the GPS provider is asked here, whereas the Play services client picks and fuses
        // its own sources.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis,
            request.minUpdateDistanceMeters, listener, looper ?: Looper.getMainLooper())
        listeners[callback] = listener
        Tasks.forResult(null)
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
