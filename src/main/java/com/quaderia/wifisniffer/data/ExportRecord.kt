/*
 * Holds one exported reading for a BSSID, linked to its scan by scanId and serializable with
 * kotlinx.serialization.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null let input that lacks their keys still decode.
 */
@Serializable
data class ExportRecord(
    val timestamp: Long,
    val bssid: String,
    val ssid: String? = null,
    val rssi: Int,
    @SerialName("frequency_mhz") val frequencyMhz: Int,
    val channel: Int,
    @SerialName("noise_dbm") val noiseDbm: Int? = null,
    @SerialName("ground_truth") val groundTruth: ExportGroundTruth? = null,
    @SerialName("scan_id") val scanId: String,
    val meta: ExportMeta
)
