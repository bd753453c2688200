package com.quaderia.wifisniffer.data

/** One AP sighting within a scan. */
data class Observation(
    val bssid: String,
    val isRandomized: Boolean,
    val ssid: String?,
    val isHidden: Boolean,
    val rssiDbm: Int,
    val noiseDbm: Int?,
    val snrDb: Int?,
    val frequencyMhz: Int,
    val channel: Int,
    val band: String,
    val channelWidthMhz: Int?,
    val wifiStandard: String?,
    val capabilities: String?,
    val apType: String?,
    val apId: String?,
)
