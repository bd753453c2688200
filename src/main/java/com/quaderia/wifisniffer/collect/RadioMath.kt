/*
 * Pure helpers that turn a scan result's frequency into a channel and band, map platform width and
 * standard constants to plain values, normalise BSSIDs and estimate noise floors.
 * estimateNoiseFloorByBand groups results by bandFor and takes a nearest-rank percentile of each
 * group's levels. overallNoiseFloor then takes the median of those per-band values. channelFor and
 * bandFor use different ranges, so a frequency can have a band but channel 0; for example, 2484
 * gives band "2.4" and channel 0. The object keeps no state.
 */
package com.quaderia.wifisniffer.collect

import android.net.wifi.ScanResult
import android.os.Build
import com.quaderia.wifisniffer.data.Band
import kotlin.math.roundToInt

/**
 * Helpers puros de radio Wi-Fi (sin dependencia de Android donde es posible). Convierten la
 * frecuencia en canal/banda y normalizan datos crudos para no meter basura (BSSID invalido)
 * en el dataset.
 */
object RadioMath {

    /** Canal Wi-Fi a partir de la frecuencia central en MHz (2.4 / 5 / 6 / 60 GHz), o 0 si no aplica. */
    fun channelFor(frequencyMhz: Int): Int = when (frequencyMhz) {
        in 2412..2472 -> (frequencyMhz - 2407) / 5       // 2.4 GHz: ch 1-13
        in 5160..5885 -> (frequencyMhz - 5000) / 5       // 5 GHz
        in 5955..7115 -> (frequencyMhz - 5950) / 5       // 6 GHz (ch 1..233)
        in 58320..70200 -> (frequencyMhz - 56160) / 2160 // 60 GHz
        else -> 0
    }

    /** Banda canonica ("2.4" | "5" | "6" | "60" | "unknown") a partir de la frecuencia. */
    fun bandFor(frequencyMhz: Int): String = when (frequencyMhz) {
        in 2400..2500 -> Band.BAND_2_4
        in 4900..5900 -> Band.BAND_5
        in 5925..7125 -> Band.BAND_6
        in 57000..71000 -> Band.BAND_60
        else -> Band.UNKNOWN
    }

    /** Anchura de canal del AP en MHz desde el enum de la plataforma, o null si no se conoce. */
    fun channelWidthMhz(result: ScanResult): Int? = when (result.channelWidth) {
        ScanResult.CHANNEL_WIDTH_20MHZ -> 20
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        // An 80+80 MHz configuration is reported as 160, the sum of its two segments.
        ScanResult.CHANNEL_WIDTH_160MHZ,
        ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        ScanResult.CHANNEL_WIDTH_320MHZ -> 320
        else -> null
    }

    /** Estandar Wi-Fi anunciado por el AP (HE=Wi-Fi6, EHT=Wi-Fi7...), o null en APIs antiguas. */
    fun wifiStandard(result: ScanResult): String? {
        // wifiStandard is read only on API 30 (R) or newer, and older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return when (result.wifiStandard) {
            ScanResult.WIFI_STANDARD_LEGACY -> "legacy"
            ScanResult.WIFI_STANDARD_11N -> "wifi4"      // HT
            ScanResult.WIFI_STANDARD_11AC -> "wifi5"     // VHT
            ScanResult.WIFI_STANDARD_11AX -> "wifi6"     // HE
            ScanResult.WIFI_STANDARD_11AD -> "wifi-ad"   // 60 GHz
            ScanResult.WIFI_STANDARD_11BE -> "wifi7"     // EHT
            else -> null
        }
    }

    /**
     * Normaliza un BSSID a minusculas y con separador ':' ("aa:bb:cc:dd:ee:ff"), o null si es
     * invalido. Acepta entrada con ':', '-' o sin separador.
     */
    fun normalizeBssid(raw: String?): String? {
        // Null and blank input are rejected before any stripping happens.
        if (raw.isNullOrBlank()) return null
        // For example, "AA-BB-CC-DD-EE-FF" becomes "aabbccddeeff". The trim runs after the
        // separators are removed, so an inner space survives and fails the checks below.
        val hex = raw.replace(":", "").replace("-", "").trim().lowercase()
        if (hex.length != 12) return null
        if (!hex.all { it.isDigit() || it in 'a'..'f' }) return null
        return buildString {
            // Rebuilds the address as six two-character pairs joined by ':'.
            for (i in 0 until 6) {
                if (i > 0) append(':')
                append(hex.substring(i * 2, i * 2 + 2))
            }
        }
    }

    /** True si el BSSID es localmente administrado (bit "U/L" activo): suele ser una MAC aleatoria. */
    fun isLocallyAdministered(bssid: String): Boolean {
        // For "02:11:22:33:44:55" the first octet is 0x02, bit 1 is set, and the result is true.
        // For "a4:..." bit 1 is clear, so the result is false. A first octet that is not hex also
        // returns false.
        val firstOctet = bssid.substringBefore(':').toIntOrNull(16) ?: return false
        return (firstOctet and 0x02) != 0
    }

    /** Edad maxima (en microsegundos) de un resultado de escaneo considerado reciente. */
    const val FRESH_RESULT_MAX_AGE_US = 5_000_000L
    /** Minimo de muestras para estimar el suelo de ruido. */
    const val NOISE_ESTIMATE_MIN_SAMPLES = 4

    /**
     * Estima el suelo de ruido por banda a partir de las redes detectadas (percentil 10 de los RSSI
     * vistos en esa banda). Es una APROXIMACION del SNR real. Devuelve por banda
     * ("2.4"|"5"|"6"|"60"|"unknown") el percentil 10 de los niveles.
     */
    fun estimateNoiseFloorByBand(results: List<ScanResult>): Map<String, Int> {
        // Each group comes from at least one result, so percentile never sees an empty list here.
        // Frequencies outside the known ranges are collected under "unknown".
        return results.groupBy { bandFor(it.frequency) }.mapValues { (_, sameBand) ->
            percentile(sameBand.map { it.level }, 0.10)
        }
    }

    /** Percentil [p] (0..1) por vecino mas cercano sobre los valores ordenados; 0 si la lista esta vacia. */
    fun percentile(values: List<Int>, p: Double): Int {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        // The nearest rank is found by rounding (size - 1) * p. With 11 values and p 0.10, the
        // index is 1, which is the second smallest. With 5 values the index is 0.4, which rounds
        // to 0. The coerceIn call keeps p values outside 0..1 within bounds.
        val idx = ((sorted.size - 1) * p).roundToInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /** Suelo de ruido global = mediana de los suelos por banda (o null si no hay ninguno). */
    fun overallNoiseFloor(byBand: Map<String, Int>): Int? {
        // An empty map returns null here instead of percentile's 0, so "no data" stays distinct
        // from a real floor.
        if (byBand.isEmpty()) return null
        // No averaging is done. With four per-band floors the index is 3 * 0.5 = 1.5, which rounds
        // to 2, so the third smallest floor is returned.
        return percentile(byBand.values.toList(), 0.50)
    }
}
