/*
 * Tracks a bike ride from fused GPS fixes, deriving current, maximum and average speed, trip
 * distance and a stored odometer, and publishing all of it as one StateFlow of BikeStats. Location
 * callbacks on the main looper feed processLocation. It always updates live speed and position,
 * but adds distance and maximum speed only while a trip is tracking and not paused. A separate
 * one-second coroutine timer advances trip time and recomputes average speed. The odometer is
 * saved in shared preferences and reloaded when the tracker is built.
 */
package com.quaderia.wifisniffer.bike

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BikeTracker(private val context: Context) {

    companion object {
        private const val TAG = "BikeTracker"
        private const val KEY_ODOMETER = "odometer_meters"
    }

    private val appContext = context.applicationContext
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)
    private val prefs: SharedPreferences = appContext.getSharedPreferences("wifi_sniffer_bike_prefs", Context.MODE_PRIVATE)
    /**
     * Main dispatcher plus the main-looper callback keep timer ticks and location fixes on one
     * thread, so lastLocation and the flags are not touched concurrently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * loadOdometer runs during construction, so prefs must stay declared above this line or it
     * would still be null here.
     */
    private val _stats = MutableStateFlow(BikeStats(odometerMeters = loadOdometer()))
    val stats: StateFlow<BikeStats> = _stats.asStateFlow()

    /**
     * Guards against registering the same callback twice; it is set only after the request call
     * returns without throwing.
     */
    private var isListening = false
    private var lastLocation: Location? = null
    private var timerJob: Job? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            processLocation(loc)
        }
    }

    /**
     * Asks for roughly one fix per second, at most two per second, with a zero distance threshold
     * so fixes keep arriving while stationary. A SecurityException leaves isListening false, so a
     * later call retries.
     */
    fun startListening() {
        if (isListening) return
        try {
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                .setMinUpdateIntervalMillis(500L)
                .setMinUpdateDistanceMeters(0f)
                .build()
            client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            isListening = true
            Log.d(TAG, "GPS listening iniciado a 1 Hz")
        } catch (e: SecurityException) {
            Log.w(TAG, "Sin permisos para escuchar GPS en modo velocímetro", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error al iniciar actualizaciones de GPS para velocímetro", e)
        }
    }

    /**
     * GPS stays on for the whole tracked trip, including while paused; it is released only once no
     * trip is tracking.
     */
    fun stopListeningIfIdle() {
        if (!isListening || _stats.value.isTracking) return
        try {
            client.removeLocationUpdates(locationCallback)
            isListening = false
            Log.d(TAG, "GPS listening pausado por inactividad")
        } catch (e: Exception) {
            Log.w(TAG, "Error al remover listener de GPS", e)
        }
    }

    /**
     * A paused trip is resumed rather than restarted. Calling this on a running trip only re-sets
     * the flags, and startTimer returns early.
     */
    fun startTrip() {
        startListening()
        val currentStats = _stats.value
        if (currentStats.isTracking && currentStats.isPaused) {
            resumeTrip()
            return
        }

        _stats.update {
            it.copy(isTracking = true, isPaused = false)
        }
        startTimer()
    }

    /**
     * The timer keeps running; its ticks are skipped while isPaused is true.
     */
    fun pauseTrip() {
        _stats.update { it.copy(isPaused = true) }
    }

    fun resumeTrip() {
        _stats.update { it.copy(isPaused = false) }
        startTimer()
    }

    /**
     * The odometer and last position fields are kept. Clearing lastLocation makes the next fix add
     * zero distance.
     */
    fun resetTrip() {
        timerJob?.cancel()
        timerJob = null
        lastLocation = null
        _stats.update {
            it.copy(
                isTracking = false,
                isPaused = false,
                averageSpeedKmh = 0.0,
                maxSpeedKmh = 0.0,
                tripDistanceMeters = 0.0,
                tripTimeSeconds = 0L
            )
        }
    }

    /**
     * Negative input is clamped to 0 and saved before it is published.
     */
    fun setOdometer(meters: Double) {
        val safeMeters = meters.coerceAtLeast(0.0)
        saveOdometer(safeMeters)
        _stats.update { it.copy(odometerMeters = safeMeters) }
    }

    fun processLocation(location: Location) {
        val prev = lastLocation
        // Without a usable previous fix the delta defaults to one second
        val timeDiffMs = if (prev != null && prev.time > 0L) {
            (location.time - prev.time).coerceAtLeast(100L)
        } else 1000L
        val timeDiffSec = timeDiffMs / 1000.0

        val dist = if (prev != null) {
            prev.distanceTo(location)
        } else {
            0f
        }

        val speedMps = if (location.hasSpeed()) location.speed else null
        // A fix without accuracy is treated as 50 m when deciding whether to count its distance.
        val accuracyM = if (location.hasAccuracy()) location.accuracy else 50f

        // Reported speed is passed when present, otherwise null with the distance and time so
        // BikeMath can derive it.
        val currentSpeedKmh = BikeMath.calculateSpeedKmh(speedMps, dist, timeDiffSec)

        // Updated even when not tracking, so a trip's first counted segment starts from the latest
        // fix.
        lastLocation = location

        _stats.update { current ->
            var newTripDist = current.tripDistanceMeters
            var newOdometer = current.odometerMeters
            var newMaxSpeed = current.maxSpeedKmh

            if (current.isTracking && !current.isPaused) {
                // Filtrado de micro-vibraciones para distancia recorrida y odómetro
                if (BikeMath.shouldAccumulateDistance(currentSpeedKmh, dist, accuracyM, timeDiffSec)) {
                    newTripDist += dist.toDouble()
                    newOdometer += dist.toDouble()
                    // MutableStateFlow.update may rerun this lambda if the value changed
                    // concurrently, which repeats the save with the recomputed total.
                    saveOdometer(newOdometer)
                }

                // Actualizar velocidad máxima, ignorando valores atípicos por encima de 85 km/h
                if (currentSpeedKmh > newMaxSpeed && currentSpeedKmh <= BikeMath.MAX_CREDIBLE_BIKE_SPEED_KMH) {
                    newMaxSpeed = currentSpeedKmh
                }
            }

            // Live speed and position are published even outside a trip.
            current.copy(
                currentSpeedKmh = currentSpeedKmh,
                maxSpeedKmh = newMaxSpeed,
                tripDistanceMeters = newTripDist,
                odometerMeters = newOdometer,
                currentLatitude = location.latitude,
                currentLongitude = location.longitude,
                currentAccuracyM = accuracyM,
                currentAltitudeM = if (location.hasAltitude()) location.altitude else null,
                lastFixTimestampMs = location.time
            )
        }
    }

    private fun startTimer() {
        // Prevents a second timer loop when resume or start is called again.
        if (timerJob?.isActive == true) return
        timerJob = scope.launch {
            while (isActive) {
                // Trip time counts ticks rather than wall-clock time; the first second is added
                // one second after start.
                delay(1000L)
                _stats.update { current ->
                    if (!current.isTracking || current.isPaused) {
                        return@update current
                    }
                    // For example, 300 m at 59 s becomes 60 s, and the average is recomputed from
                    // 300 m over 60 s.
                    val newTripTime = current.tripTimeSeconds + 1L
                    val newAvgSpeed = BikeMath.calculateAverageSpeedKmh(
                        current.tripDistanceMeters,
                        newTripTime
                    )
                    current.copy(
                        tripTimeSeconds = newTripTime,
                        averageSpeedKmh = newAvgSpeed
                    )
                }
            }
        }
    }

    private fun loadOdometer(): Double {
        // A missing key falls back to "0.0", and an unparsable value yields 0.0.
        return prefs.getString(KEY_ODOMETER, "0.0")?.toDoubleOrNull() ?: 0.0
    }

    private fun saveOdometer(meters: Double) {
        // Stored as a string so the full Double survives; apply writes in the background.
        prefs.edit().putString(KEY_ODOMETER, meters.toString()).apply()
    }
}
