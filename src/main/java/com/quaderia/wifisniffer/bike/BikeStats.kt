/*
 * Immutable snapshot of tracking state: trip and odometer figures plus the latest fix, whose
 * position fields default to null; defaults describe an idle tracker with nothing recorded.
 */
package com.quaderia.wifisniffer.bike

data class BikeStats(
    val isTracking: Boolean = false,
    val isPaused: Boolean = false,
    val currentSpeedKmh: Double = 0.0,
    val averageSpeedKmh: Double = 0.0,
    val maxSpeedKmh: Double = 0.0,
    val tripDistanceMeters: Double = 0.0,
    val tripTimeSeconds: Long = 0L,
    val odometerMeters: Double = 0.0,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val currentAccuracyM: Float? = null,
    val currentAltitudeM: Double? = null,
    val lastFixTimestampMs: Long? = null
)
