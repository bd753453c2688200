/*
 * Serializable status payload whose two fields, including processed_devices, decode as null when
 * absent.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val status: String? = null,
    @SerialName("processed_devices") val processedDevices: Int? = null
)
