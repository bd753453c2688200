/*
 * Reads the Wi-Fi scan results the system last cached, without starting a scan, and returns them
 * in a Snapshot. The Snapshot also records the newest result's age, measured in microseconds on
 * the same since-boot clock. A SecurityException while reading gives an empty list.
 */
package com.quaderia.wifisniffer.collect

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.util.Log

/**
 * Lee los resultados del último escaneo del sistema ([WifiManager.getScanResults]).
 *
 * Si falta el permiso de ubicación, la lista viene vacía.
 */
class WifiScanner(context: Context) {

    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)

    data class Snapshot(
        val results: List<ScanResult>,
        val newestTimestampUs: Long,
        val ageSeconds: Long,
        val isFresh: Boolean,
    ) {
        val apCount: Int get() = results.size
    }

    /** Lee la caché del último escaneo y mide su antigüedad con la base monotónica. */
    fun readResults(): Snapshot {
        val results = try {
            wifiManager?.scanResults.orEmpty()
        } catch (e: SecurityException) {
            // Sin ubicación concedida el sistema niega los resultados; se reporta vacío.
            Log.w(TAG, "Sin permiso de ubicacion para leer resultados de escaneo", e)
            emptyList()
        }

        val newestUs = results.maxOfOrNull { it.timestamp } ?: 0L
        val nowUs = SystemClock.elapsedRealtime() * 1000L
        // An empty list gives a newest timestamp of 0, which is treated as unknown age.
        val ageUs = if (newestUs == 0L) Long.MAX_VALUE else nowUs - newestUs
        // -1 means no results; otherwise the age is truncated to whole seconds, so 7,300,000 µs
        // gives 7.
        val ageSeconds = if (ageUs == Long.MAX_VALUE) -1L else ageUs / 1_000_000L
        // Fresh only for ages from 0 up to, but not including, 5,000,000 µs. A negative age and
        // the unknown-age marker both count as stale.
        val isFresh = ageUs in 0L until FRESH_THRESHOLD_US

        return Snapshot(results, newestUs, ageSeconds, isFresh)
    }

    val isWifiEnabled: Boolean get() = wifiManager?.isWifiEnabled == true

    companion object {
        private const val TAG = "WifiScanner"

        // Un escaneo se considera "fresco" si tiene menos de este umbral de antigüedad.
        private const val FRESH_THRESHOLD_US = 5L * 1_000_000L
    }
}
