/*
 * Turns a stored ExportableScan into the cloud sync payload, copying GPS fields from its optional
 * ground truth and mapping each observation to one SyncDevice.
 */
package com.quaderia.wifisniffer.data

/** ExportableScan -> cloud sync payload. */
object ScanMapper {

    fun toSyncPayload(scan: ExportableScan): SyncScanPayload {
        val gt = scan.groundTruth
        // Truncating division gives whole seconds, so 1_700_000_000_999 ms becomes 1_700_000_000
        // s; band, SNR and hidden flags are dropped.
        return SyncScanPayload(
            timestamp = scan.timestampMs / 1000L,
            lat = gt?.latitude,
            lon = gt?.longitude,
            // Null when there is no ground truth; coordinates are never fabricated.
            accuracy = gt?.accuracyM,
            devices = scan.observations.map { o ->
                SyncDevice(
                    bssid = o.bssid,
                    ssid = o.ssid,
                    rssi = o.rssiDbm,
                    frequency = o.frequencyMhz,
                    channel = o.channel,
                    noise = o.noiseDbm,
                    capabilities = o.capabilities,
                    bssidRandomized = o.isRandomized,
                )
            },
        )
    }
}
