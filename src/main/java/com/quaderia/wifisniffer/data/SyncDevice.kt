/*
 * Serializable record of one access point; bssid and rssi have no defaults, so decoding fails
 * without them.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDevice(
    val bssid: String,
    val ssid: String? = null,
    val rssi: Int,
    val frequency: Int? = null,
    val channel: Int? = null,
    val noise: Int? = null,
    val capabilities: String? = null,
    @SerialName("bssid_randomized") val bssidRandomized: Boolean = false
)
