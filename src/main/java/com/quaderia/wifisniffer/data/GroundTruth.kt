package com.quaderia.wifisniffer.data

/** Ground truth for one scan. */
data class GroundTruth(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracyM: Double,
    val altitudeAccuracyM: Double?,
    val provider: String,
    val fixTimestampMs: Long,
)
