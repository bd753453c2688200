/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location).
 * The real client talks to the Google Play services app, which neither Robolectric nor a device
 * without it has; this one holds only the members the app calls and does the work with the
 * platform's LocationManager (GPS provider). Tasks come from the real play-services-tasks.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

/** Fused client backed by the GPS provider; throws SecurityException without location permission. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)!!
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * This stub ignores priority and always asks the GPS provider. The Play services client uses
     * priority to choose among its location sources.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(
            manager, LocationManager.GPS_PROVIDER, signal, Runnable::run,
        ) { location -> source.trySetResult(location) }
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = listeners.getOrPut(callback) {
            LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        }
        // Only minUpdateIntervalMillis and the distance reach the GPS provider here, and priority
        // and intervalMillis are ignored. The Play services client treats intervalMillis as the
        // desired update rate.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper,
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
