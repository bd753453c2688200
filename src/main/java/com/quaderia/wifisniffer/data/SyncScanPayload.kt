/*
 * Bundles the devices from one timed scan with an optional location.
 */
package com.quaderia.wifisniffer.data

import kotlinx.serialization.Serializable

/**
 * Location fields default to null, so decoded input may omit them.
 */
@Serializable
data class SyncScanPayload(
    val timestamp: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracy: Double? = null,
    val devices: List<SyncDevice>,
)
