/*
 * Pure helpers for bike tracking: derive a clamped speed from a location update, decide whether
 * its distance counts toward the trip, and format values for display in the default locale.
 */
package com.quaderia.wifisniffer.bike

import java.util.Locale

object BikeMath {

    /** Speeds below this are treated as standstill. */
    const val MIN_SPEED_THRESHOLD_KMH = 1.2

    /** Highest speed accepted as real; faster values are capped or rejected. */
    const val MAX_CREDIBLE_BIKE_SPEED_KMH = 85.0

    /**
     * Uses a positive reported speed, else distance over time when more than 0.4 s passed; e.g. 10
     * m in 2 s is 18 km/h. Results under 1.2 km/h become 0, and results above 85 km/h are capped
     * at 85.
     */
    fun calculateSpeedKmh(
        reportedSpeedMps: Float?,
        distanceMeters: Float,
        timeDeltaSeconds: Double
    ): Double {
        val rawSpeedMps = when {
            reportedSpeedMps != null && reportedSpeedMps > 0f -> reportedSpeedMps
            timeDeltaSeconds > 0.4 -> (distanceMeters / timeDeltaSeconds).toFloat()
            else -> 0f
        }

        val speedKmh = rawSpeedMps * 3.6

        return when {
            speedKmh < MIN_SPEED_THRESHOLD_KMH -> 0.0
            speedKmh > MAX_CREDIBLE_BIKE_SPEED_KMH -> MAX_CREDIBLE_BIKE_SPEED_KMH
            else -> speedKmh
        }
    }

    /**
     * Distance is added only when the movement looks credible.
     */
    fun shouldAccumulateDistance(
        speedKmh: Double,
        distanceMeters: Float,
        accuracyM: Float,
        timeDeltaSeconds: Double
    ): Boolean {
        // Accuracy worse than 35 m or an interval of 0.2 s or less never counts.
        if (accuracyM > 35f) return false
        if (timeDeltaSeconds <= 0.2) return false

        val distanceSpeedKmh = (distanceMeters / timeDeltaSeconds) * 3.6
        // Distance implying over 85 km/h is rejected regardless of speedKmh.
        if (distanceSpeedKmh > MAX_CREDIBLE_BIKE_SPEED_KMH) return false

        // Also counts slow movement: 4 m in 2 s is 7.2 km/h and counts even when speedKmh is 0.
        return speedKmh >= MIN_SPEED_THRESHOLD_KMH ||
                (distanceMeters > 3f && distanceSpeedKmh >= 1.5)
    }

    fun calculateAverageSpeedKmh(distanceMeters: Double, timeSeconds: Long): Double {
        if (timeSeconds <= 0 || distanceMeters <= 0.0) return 0.0
        return (distanceMeters / timeSeconds) * 3.6
    }

    /**
     * Drops the hour field under one hour: 3725 s gives 01:02:05, 125 s gives 02:05.
     */
    fun formatDuration(totalSeconds: Long): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }

    fun formatDistance(meters: Double): String {
        return if (meters < 1000.0) {
            String.format(Locale.getDefault(), "%.0f m", meters)
        } else {
            String.format(Locale.getDefault(), "%.2f km", meters / 1000.0)
        }
    }

    fun formatDistanceKmOnly(meters: Double): String {
        return String.format(Locale.getDefault(), "%.2f", meters / 1000.0)
    }

    fun formatSpeed(kmh: Double): String {
        return String.format(Locale.getDefault(), "%.1f", kmh)
    }
}
