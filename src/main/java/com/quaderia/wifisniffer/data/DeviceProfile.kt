package com.quaderia.wifisniffer.data

/** Perfil del dispositivo. */
data class DeviceProfile(
    val deviceId: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val chipset: String,
    /** Desplazamiento RSSI en dB. Default 0. */
    val rssiOffsetDb: Double = 0.0,
)
