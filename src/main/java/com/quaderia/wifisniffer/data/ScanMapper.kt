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
        // s; capabilities travels as security, and band, SNR and hidden flags are dropped.
        return SyncScanPayload(
            collectionTimeS = scan.timestampMs / 1000L,
            gpsLatitude = gt?.latitude,
            gpsLongitude = gt?.longitude,
            // Null when there is no ground truth; coordinates are never fabricated.
            gpsAccuracy = gt?.accuracyM,
            devices = scan.observations.map { o ->
                SyncDevice(
                    bssid = o.bssid,
                    ssid = o.ssid,
                    rssiDbm = o.rssiDbm,
                    frequencyMhz = o.frequencyMhz,
                    channel = o.channel,
                    noiseFloorDbm = o.noiseDbm,
                    security = o.capabilities,
                    bssidRandomized = o.isRandomized,
                )
            },
        )
    }
}
