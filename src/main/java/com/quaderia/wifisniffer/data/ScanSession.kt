package com.quaderia.wifisniffer.data

/**
 * One scan and all AP observations it captured.
 */
data class ScanSession(
    val scanUuid: String,
    val timestampMs: Long,
    val deviceId: String,
    val groundTruth: GroundTruth?,
    val venueId: String?,
    val floor: Int?,
    val isIndoor: Boolean?,
    val noiseDbm: Int?,
    val noiseSource: String,
    val observations: List<Observation>,
) { val apCount: Int get() = observations.size }
