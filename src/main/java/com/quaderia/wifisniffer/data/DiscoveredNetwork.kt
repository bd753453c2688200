package com.quaderia.wifisniffer.data

/**
 * Red descubierta.
 *
 * rssiDbm es dBm entero.
 */
data class DiscoveredNetwork(
    val ssid: String?,
    val bssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val channel: Int,
    val band: String,
    val isRandomized: Boolean,
    val isHidden: Boolean,
    /** capabilities crudo del escaneo. */
    val capabilities: String? = null,
)
