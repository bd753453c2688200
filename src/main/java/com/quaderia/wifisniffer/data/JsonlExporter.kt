/*
 * Writes every observation of every pending scan as one JSON line in a fresh file, turning each
 * scan/observation pair into an ExportRecord through toRecord. toRecord copies scan-level fields
 * (ground truth, device profile, venue, noise source) onto each of that scan's lines, so they
 * repeat per observation.
 */
package com.quaderia.wifisniffer.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Serializes scan data to a JSONL file by stream-appending one line per
 * observation — never building the whole export as a single string. The file
 * lands in `outputDir` (app-private `filesDir/datasets/` by default) and is
 * named `wifi_scans_{timestamp}.jsonl`.
 */
class JsonlExporter(private val outputDir: File) {

    /**
     * With explicitNulls off, null fields are left out of the line, so a scan without ground truth
     * gets no ground-truth key at all.
     */
    private val json = Json {
        prettyPrint = false
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    constructor(context: Context) : this(File(context.filesDir, "datasets"))

    fun export(scansPending: List<ExportableScan>): ExportResult {
        // Empty input returns no file and zero counts, and creates neither the directory nor a
        // file.
        if (scansPending.isEmpty()) return ExportResult(null, 0, 0)
        outputDir.mkdirs()
        val outFile = File(outputDir, "wifi_scans_${System.currentTimeMillis()}.jsonl")

        var observations = 0
        // use closes the writer even if encoding throws; lines already written stay in the file.
        outFile.bufferedWriter().use { writer ->
            scansPending.forEach { scan ->
                scan.observations.forEach { obs ->
                    writer.append(json.encodeToString(ExportRecord.serializer(), toRecord(scan, obs)))
                    writer.append('\n')
                    observations++
                }
            }
        }
        // The scan count is the list size, so scans without observations still count: scans with
        // 2, 0 and 4 observations give 3 scans and 6 observations.
        return ExportResult(outFile, scansPending.size, observations)
    }

    /**
     * The top-level timestamp is whole seconds by integer division (12345 ms becomes 12); the
     * exact milliseconds go into the meta block.
     */
    internal fun toRecord(scan: ExportableScan, obs: Observation): ExportRecord {
        val gt = scan.groundTruth
        return ExportRecord(
            scan.timestampMs / 1000,
            obs.bssid,
            obs.ssid,
            obs.rssiDbm,
            obs.frequencyMhz,
            obs.channel,
            obs.noiseDbm,
            gt?.let {
                // altitudeAccuracyM goes into the meta block, not the groundTruth sub-object.
                ExportGroundTruth(it.latitude, it.longitude, it.altitude, it.accuracyM)
            },
            scan.scanUuid,
            ExportMeta(
                obs.snrDb,
                obs.band,
                obs.channelWidthMhz,
                obs.wifiStandard,
                obs.isRandomized,
                obs.isHidden,
                obs.apType,
                obs.apId,
                obs.capabilities,
                scan.deviceProfile.model,
                scan.deviceProfile.manufacturer,
                scan.deviceProfile.osVersion,
                scan.deviceProfile.rssiOffsetDb,
                scan.noiseSource,
                scan.venueId,
                scan.floor,
                scan.isIndoor,
                scan.timestampMs,
                gt?.altitudeAccuracyM,
                gt?.provider,
                gt?.fixTimestampMs,
            ),
        )
    }
}
