package com.quaderia.wifisniffer.data

/**
 * One scan's worth of data, as supplied to [JsonlExporter.export].
 */
data class ExportableScan(
    val scanId: Long,
    val scanUuid: String,
    val timestampMs: Long,
    val groundTruth: GroundTruth?,
    val venueId: String?,
    val floor: Int?,
    val isIndoor: Boolean?,
    val noiseDbm: Int?,
    /** Provenance of [noiseDbm] — [NoiseSource.MEASURED] or [NoiseSource.ESTIMATED_P10]. */
    val noiseSource: String,
    val deviceProfile: DeviceProfile,
    val observations: List<Observation>,
)
