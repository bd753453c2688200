/*
 * Describes one downloadable app build, with version, size, changelog and download details, in a
 * form kotlinx.serialization can read and write.
 */
package com.quaderia.wifisniffer.update

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and every property has a default, so input that omits
 * any key still decodes.
 */
@Serializable
data class AppVersionInfo(
    val available: Boolean = false,
    val filename: String = "wifi-sniffer.apk",
    val version_code: Int = 1,
    val version_name: String = "0.1.0",
    val changelog: String = "",
    val build_time: Long = 0L,
    val size_bytes: Long = 0L,
    val size_mb: Double = 0.0,
    val modified_at: Long = 0L,
    val download_url: String = "/download/app.apk",
    val min_sdk: Int = 26,
    val package_name: String = "com.quaderia.wifisniffer",
)
