/*
 * Holds the options for one collection session as an immutable data class, with a shared default
 * that leaves venue, floor and the indoor flag unset.
 */
package com.quaderia.wifisniffer.collect

/**
 * Settings that control a collection session.
 */
data class CollectionSettings(
    val venueId: String?,
    val floor: Int?,
    val isIndoor: Boolean?,
    val maxAccuracyM: Double,
    val intervalSeconds: Int,
    val requireFix: Boolean,
    val serverUrl: String? = DEFAULT_SERVER_URL,
) {
    companion object {
        /**
         * The default sets maxAccuracyM to 25.0 and intervalSeconds to 30, and turns requireFix
         * off.
         */
        val DEFAULT = CollectionSettings(
            venueId = null,
            floor = null,
            isIndoor = null,
            maxAccuracyM = 25.0,
            intervalSeconds = 30,
            requireFix = false,
            serverUrl = DEFAULT_SERVER_URL,
        )
    }
}
