/*
 * Keeps one process-wide Status in a MutableStateFlow and exposes it only as a read-only
 * StateFlow, so observers receive each new snapshot. All writes go through update with a
 * copy-based transform, and onStarted, onStopped and onScan are preset transforms.
 */
package com.quaderia.wifisniffer.collect

import com.quaderia.wifisniffer.data.DiscoveredNetwork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide, observable collection state: whether collection is running,
 * scan counters and an optional status message.
 */
object CollectionState {

    data class Status(
        val isRunning: Boolean = false,
        val isWaitingForFix: Boolean = false,
        val lastScanAtMs: Long? = null,
        val lastApCount: Int = 0,
        val totalScans: Long = 0,
        val hasGroundTruth: Boolean = false,
        val message: String? = null,
        val currentNetworks: List<DiscoveredNetwork> = emptyList(),
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * MutableStateFlow.update can rerun the transform when writes race, so transforms should have
     * no side effects.
     */
    fun update(transform: (Status) -> Status) = _status.update(transform)

    fun onStarted() = update { it.copy(isRunning = true, message = null) }
    /**
     * Stopping clears only the running and waiting flags, so counters, the message and the last
     * networks stay visible.
     */
    fun onStopped() = update { it.copy(isRunning = false, isWaitingForFix = false) }

    fun onScan(
        apCount: Int,
        hasGroundTruth: Boolean,
        totalScans: Long,
        message: String,
        networks: List<DiscoveredNetwork> = emptyList(),
    ) {
        update {
            // The caller supplies totalScans; it is not incremented here. Without ground truth the
            // state is marked as waiting for a fix. If a scan passes no networks, lastApCount
            // becomes 0 but the previous currentNetworks are kept.
            it.copy(
                isWaitingForFix = !hasGroundTruth,
                lastScanAtMs = System.currentTimeMillis(),
                lastApCount = apCount,
                hasGroundTruth = hasGroundTruth,
                totalScans = totalScans,
                message = message,
                currentNetworks = if (networks.isNotEmpty()) networks else it.currentNetworks,
            )
        }
    }
}
