/*
 * Holds one immutable snapshot of the scan screen, from run status and counters to settings and
 * the current network list.
 */
package com.quaderia.wifisniffer.ui

import com.quaderia.wifisniffer.collect.CollectionSettings
import com.quaderia.wifisniffer.data.DiscoveredNetwork

/**
 * Defaults describe an idle, empty screen that assumes Wi-Fi is on.
 */
data class ScanUiState(
    val isRunning: Boolean = false,
    val totalScans: Long = 0L,
    val totalObservations: Long = 0L,
    val pendingExports: Long = 0L,
    val pendingSync: Long = 0L,
    val lastMessage: String? = null,
    val lastScanAtMs: Long? = null,
    val lastApCount: Int = 0,
    val hasGroundTruth: Boolean = false,
    val wifiEnabled: Boolean = true,
    val settings: CollectionSettings = CollectionSettings.DEFAULT,
    val currentNetworks: List<DiscoveredNetwork> = emptyList()
)
