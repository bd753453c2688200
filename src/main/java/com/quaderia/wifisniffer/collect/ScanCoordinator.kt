/*
 * Runs one collection pass on the IO dispatcher: it loads settings, asks for a GPS fix, reads the
 * cached scan results, estimates a noise floor per band and turns each result into an Observation.
 * A snapshot is stored only when its newest timestamp is later than the last stored one and, if
 * requireFix is set, a fix is present. Every path returns an Outcome that carries the
 * observations, so callers can show them even when nothing was stored. lastSeenScanTimestampUs is
 * the only state kept between calls.
 */
package com.quaderia.wifisniffer.collect

import android.net.wifi.ScanResult
import com.quaderia.wifisniffer.data.NoiseSource
import com.quaderia.wifisniffer.data.Observation
import com.quaderia.wifisniffer.data.ScanSession
import com.quaderia.wifisniffer.data.SnifferRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one collection cycle: reads the results from the system scan cache, pairs them with the
 * current GPS fix, and stores them as one scan when they are fresh.
 */
class ScanCoordinator(
    private val repository: SnifferRepository,
    private val scanner: WifiScanner,
    private val locationProvider: LocationProvider,
    private val settingsStore: SettingsStore,
) {
    /**
     * Newest scan timestamp of the last stored snapshot; it starts at 0, so the first snapshot
     * with any positive timestamp counts as fresh.
     */
    private var lastSeenScanTimestampUs = 0L

    suspend fun collectOnce(): Outcome = withContext(Dispatchers.IO) {
        val settings = settingsStore.load()
        val now = System.currentTimeMillis()
        // The same now reading goes to currentFix and later becomes the stored timestampMs.
        val fix = locationProvider.currentFix(settings.maxAccuracyM, MAX_FIX_AGE_MS, now)

        val snapshot = scanner.readResults()
        val noiseByBand = RadioMath.estimateNoiseFloorByBand(snapshot.results)
        val observations = buildObservations(snapshot.results, noiseByBand)

        // Fresh means strictly newer. For example, with 5_000_000 stored, a snapshot whose newest
        // timestamp is again 5_000_000 is rejected as cached, and a timestamp of 0 is reported as
        // having no results.
        val isFresh = snapshot.newestTimestampUs > 0L &&
            snapshot.newestTimestampUs > lastSeenScanTimestampUs
        if (!isFresh) {
            return@withContext Outcome(
                stored = false,
                apCount = observations.size,
                hasGroundTruth = fix != null,
                reason = if (snapshot.newestTimestampUs == 0L) {
                    "sin resultados de escaneo"
                } else {
                    "resultados sin renovar (cache del sistema)"
                },
                observations = observations,
            )
        }
        // A fresh snapshot rejected here leaves lastSeenScanTimestampUs unchanged, so the same
        // snapshot can still be stored on a later call once a fix is available.
        if (settings.requireFix && fix == null) {
            return@withContext Outcome(
                stored = false,
                apCount = observations.size,
                hasGroundTruth = false,
                reason = "sin fix GPS utilizable y requireFix activo",
                observations = observations,
            )
        }

        // This is advanced before insertScan, so the snapshot counts as consumed even when the
        // insert returns -1.
        lastSeenScanTimestampUs = snapshot.newestTimestampUs
        val scan = ScanSession(
            scanUuid = repository.newScanUuid(),
            timestampMs = now,
            deviceId = settingsStore.deviceProfile().deviceId,
            groundTruth = fix,
            venueId = settings.venueId,
            floor = settings.floor,
            isIndoor = settings.isIndoor,
            noiseDbm = RadioMath.overallNoiseFloor(noiseByBand),
            noiseSource = NoiseSource.ESTIMATED_P10,
            observations = observations,
        )
        // A returned id of -1 is reported as stored = false.
        val scanId = repository.insertScan(scan, settingsStore.deviceProfile(), now)
        Outcome(
            stored = scanId != -1L,
            scanId = scanId,
            apCount = observations.size,
            hasGroundTruth = fix != null,
            reason = if (observations.isEmpty()) {
                "escaneo fresco sin redes visibles"
            } else {
                "${observations.size} redes observadas"
            },
            observations = observations,
        )
    }

    /**
     * Results whose BSSID normalizes to null are dropped. A null, blank or placeholder SSID
     * becomes a null ssid with isHidden set to true. snrDb is rssi minus that band's noise
     * estimate, for example -60 - (-95) = 35, and it stays null when the band has no estimate.
     */
    private fun buildObservations(
        results: List<ScanResult>,
        noiseByBand: Map<String, Int>,
    ): List<Observation> = results.mapNotNull { result: ScanResult ->
        val bssid = RadioMath.normalizeBssid(result.BSSID) ?: return@mapNotNull null
        val band = RadioMath.bandFor(result.frequency)
        val bandNoise = noiseByBand[band]
        Observation(
            bssid = bssid,
            isRandomized = RadioMath.isLocallyAdministered(bssid),
            ssid = result.SSID?.takeIf { it.isNotBlank() && it != UNKNOWN_SSID }?.trim(),
            isHidden = result.SSID.isNullOrBlank() || result.SSID == UNKNOWN_SSID,
            rssiDbm = result.level,
            noiseDbm = bandNoise,
            snrDb = bandNoise?.let { noise -> result.level - noise },
            frequencyMhz = result.frequency,
            channel = RadioMath.channelFor(result.frequency),
            band = band,
            channelWidthMhz = RadioMath.channelWidthMhz(result),
            wifiStandard = RadioMath.wifiStandard(result),
            capabilities = result.capabilities,
            apType = null,
            apId = null,
        )
    }

    /**
     * Result of one pass; scanId keeps its -1 default on every path that skips storing.
     */
    data class Outcome(
        val stored: Boolean,
        val scanId: Long = -1L,
        val apCount: Int = 0,
        val hasGroundTruth: Boolean = false,
        val reason: String,
        val observations: List<Observation> = emptyList(),
    )

    private companion object {
        const val MAX_FIX_AGE_MS = 60_000L
        // Placeholder SSID; treated as hidden, never as a real name.
        const val UNKNOWN_SSID = "<unknown>"
    }
}
