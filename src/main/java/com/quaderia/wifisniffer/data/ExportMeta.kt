/*
 * Holds one record of Wi-Fi scan and device metadata for export, serialized with
 * kotlinx.serialization; each @SerialName fixes the snake_case JSON key, so renaming a Kotlin
 * property leaves the output format unchanged.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults (band, the two flags, device fields, rssiOffsetDb, noiseSource,
 * scanTimestampMs) must be present when decoding, or decoding fails. Nullable ones default to null
 * and may be absent, and under default Json settings those left at their default are left out when
 * encoding.
 */
@Serializable
data class ExportMeta(
    @SerialName("snr") val snr: Int? = null,
    @SerialName("band") val band: String,
    @SerialName("channel_width_mhz") val channelWidthMhz: Int? = null,
    @SerialName("wifi_standard") val wifiStandard: String? = null,
    @SerialName("bssid_randomized") val bssidRandomized: Boolean,
    @SerialName("is_hidden") val isHidden: Boolean,
    @SerialName("ap_type") val apType: String? = null,
    @SerialName("ap_id") val apId: String? = null,
    @SerialName("capabilities") val capabilities: String? = null,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("device_manufacturer") val deviceManufacturer: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("rssi_offset_db") val rssiOffsetDb: Double,
    @SerialName("noise_source") val noiseSource: String,
    @SerialName("venue_id") val venueId: String? = null,
    @SerialName("floor") val floor: Int? = null,
    @SerialName("is_indoor") val isIndoor: Boolean? = null,
    @SerialName("scan_timestamp_ms") val scanTimestampMs: Long,
    // Ground Truth (Location) Fields
    @SerialName("ground_truth_altitude_accuracy") val groundTruthAltitudeAccuracy: Double? = null,
    @SerialName("ground_truth_provider") val groundTruthProvider: String? = null,
    @SerialName("ground_truth_fix_timestamp_ms") val groundTruthFixTimestampMs: Long? = null
)
