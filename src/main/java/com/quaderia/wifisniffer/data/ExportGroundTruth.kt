/*
 * Serializable ground-truth position with required latitude and longitude, and optional altitude
 * and GPS accuracy.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input without them still decodes; accuracy is keyed
 * "gps_accuracy".
 */
@Serializable
data class ExportGroundTruth(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    @SerialName("gps_accuracy") val gpsAccuracy: Double? = null
)
