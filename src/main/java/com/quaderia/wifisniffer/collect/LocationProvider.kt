/*
 * Supplies a reference position for each sample. currentFix asks the fused location client for a
 * high-accuracy current fix and falls back to the last known location. It converts whichever one
 * passes the accuracy check into a GroundTruth; the fallback must also pass an age check. The
 * accepted result is cached in a volatile field, which lastKnownFix returns without making a new
 * request. Exceptions raised while requesting or awaiting a location are caught and turned into a
 * null result, except cancellation, which is passed on.
 */
package com.quaderia.wifisniffer.collect

import android.content.Context
import android.location.Location
import android.util.Log
import com.quaderia.wifisniffer.data.GroundTruth
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Ubicacion de referencia ("ground truth") para el fingerprinting. Pide un fix con la mejor
 * precision y exige que sea suficientemente preciso (y, si viene de la ultima ubicacion conocida,
 * reciente), para no estampar cada muestra con una coordenada vieja o imprecisa.
 */
class LocationProvider(context: Context) {

    private val appContext: Context = context.applicationContext
    /**
     * Built from the application context, so this provider does not keep a reference to the
     * context it was given.
     */
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)

    /**
     * Devuelve un [GroundTruth] si el fix actual tiene precision <= [maxAccuracyM]; si no, usa la
     * ultima ubicacion conocida siempre que cumpla esa precision y no sea mas vieja que [maxAgeMs].
     * Si no hay ninguna (p.ej. permiso denegado, servicios apagados, precision mediocre), devuelve null.
     */
    suspend fun currentFix(
        maxAccuracyM: Double,
        maxAgeMs: Long,
        nowMs: Long = System.currentTimeMillis()
    ): GroundTruth? {
        val fresh: Location? = try {
            // Each call creates its own token source.
            val cts = CancellationTokenSource()
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: SecurityException) {
            Log.w(TAG, "Sin permiso de ubicacion", error)
            null
        } catch (error: Exception) {
            Log.w(TAG, "Fallo al pedir fix de ubicacion", error)
            null
        }

        // The fresh fix is checked only for accuracy, while the fallback is also checked for age.
        // With maxAccuracyM 20.0, a fresh fix at 35 m is rejected and the last known location is
        // tried. That location, at 10 m accuracy and stamped 90 s before nowMs, passes only if
        // maxAgeMs is at least 90000.
        val usable = fresh?.takeIf { loc ->
            loc.hasAccuracy() && loc.accuracy <= maxAccuracyM.toFloat()
        } ?: lastLocationFallback()?.takeIf { loc ->
            // Fallback a la ultima conocida, pero solo si aun asi cumple frescura y precision.
            loc.hasAccuracy() && loc.accuracy <= maxAccuracyM.toFloat() && (nowMs - loc.time) <= maxAgeMs
        }

        if (usable == null) return null

        // The accuracy was already confirmed above, so this return is a second guard against a
        // location without accuracy.
        val truth = toGroundTruth(usable, nowMs) ?: return null
        // Only an accepted fix updates the cache; a null result leaves the previous value in
        // place.
        lastAccepted = truth
        return truth
    }

    /** Fallback: la ultima ubicacion conocida cuando el fix actual no sirve; null si falla. */
    private suspend fun lastLocationFallback(): Location? {
        return try {
            client.lastLocation.await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /** Ultimo fix aceptado. */
    @Volatile
    private var lastAccepted: GroundTruth? = null
    /**
     * Safe to read from any thread because the field is volatile. Returns null until the first fix
     * is accepted.
     */
    fun lastKnownFix(): GroundTruth? = lastAccepted

    private fun toGroundTruth(location: Location, nowMs: Long): GroundTruth? {
        if (!location.hasAccuracy()) return null
        return GroundTruth(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else null,
            accuracyM = location.accuracy.toDouble(),
            altitudeAccuracyM = verticalAccuracyMetersOrNull(location),
            provider = location.provider ?: "",
            fixTimestampMs = if (location.time > 0) location.time else nowMs
        )
    }

    private fun verticalAccuracyMetersOrNull(location: Location): Double? =
        if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else null

    companion object {
        private const val TAG = "LocationProvider"
    }
}
