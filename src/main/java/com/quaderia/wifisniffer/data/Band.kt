/*
 * String codes for Wi-Fi bands in GHz, plus a fallback value.
 */
package com.quaderia.wifisniffer.data

/** Identificadores de banda Wi-Fi (GHz). */
object Band {
    const val BAND_60 = "60"
    const val BAND_2_4 = "2.4"
    const val BAND_5 = "5"
    const val BAND_6 = "6"
    const val UNKNOWN = "unknown"
}
