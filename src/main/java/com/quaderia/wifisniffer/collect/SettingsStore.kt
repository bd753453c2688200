/*
 * Persists collection settings in a private SharedPreferences file and builds the device profile.
 * For the nullable fields, save removes the key when the value is null, and load reads an absent
 * key back as null or as a default. The device id is created on the first deviceProfile call and
 * reused afterwards.
 */
package com.quaderia.wifisniffer.collect

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import com.quaderia.wifisniffer.data.DeviceProfile
import java.util.UUID

/**
 * load falls back to this when no server URL is stored, so saving a null serverUrl gives this
 * value, not null, on the next load.
 */
const val DEFAULT_SERVER_URL = "https://collector.example"

/**
 * Lean SharedPreferences store for collection settings and the device identity.
 */
class SettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("wifi_sniffer_settings", Context.MODE_PRIVATE)

    /**
     * Absent keys fall back to 25 for maxAccuracyM, 30 for intervalSeconds and false for
     * requireFix. floor is returned only when it is stored and non-negative, so a saved -1 loads
     * back as null.
     */
    fun load(): CollectionSettings = CollectionSettings(
        venueId = prefs.getString(KEY_VENUE, null),
        floor = if (prefs.contains(KEY_FLOOR) && prefs.getInt(KEY_FLOOR, -1) >= 0) {
            prefs.getInt(KEY_FLOOR, -1)
        } else {
            null
        },
        isIndoor = if (prefs.contains(KEY_INDOOR)) prefs.getBoolean(KEY_INDOOR, true) else null,
        maxAccuracyM = prefs.getFloat(KEY_MAX_ACCURACY, 25f).toDouble(),
        intervalSeconds = prefs.getInt(KEY_INTERVAL, 30),
        requireFix = prefs.getBoolean(KEY_REQUIRE_FIX, false),
        serverUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL),
    )

    fun save(settings: CollectionSettings) {
        prefs.edit {
            settings.venueId?.let { putString(KEY_VENUE, it) } ?: remove(KEY_VENUE)
            settings.floor?.let { putInt(KEY_FLOOR, it) } ?: remove(KEY_FLOOR)
            settings.isIndoor?.let { putBoolean(KEY_INDOOR, it) } ?: remove(KEY_INDOOR)
            // maxAccuracyM is kept as a Float, so the Double that load reads back may differ in
            // its low-order digits.
            putFloat(KEY_MAX_ACCURACY, settings.maxAccuracyM.toFloat())
            putInt(KEY_INTERVAL, settings.intervalSeconds)
            putBoolean(KEY_REQUIRE_FIX, settings.requireFix)
            settings.serverUrl?.let { putString(KEY_SERVER_URL, it) } ?: remove(KEY_SERVER_URL)
        }
    }

    /** Stable device identity plus model metadata; the UUID is generated once and persisted. */
    fun deviceProfile(): DeviceProfile {
        // The first call generates and persists a random UUID. Later calls, including the second
        // one made during a single ScanCoordinator pass, read the stored value.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: run {
            UUID.randomUUID().toString().also { prefs.edit { putString(KEY_DEVICE_ID, it) } }
        }
        return DeviceProfile(
            deviceId = deviceId,
            manufacturer = Build.MANUFACTURER ?: "unknown",
            model = Build.MODEL ?: "unknown",
            osVersion = "SDK${Build.VERSION.SDK_INT}",
            chipset = Build.HARDWARE ?: "unknown",
            rssiOffsetDb = prefs.getFloat(KEY_RSSI_OFFSET, 0f).toDouble(),
        )
    }

    private companion object {
        const val KEY_VENUE = "venue_id"
        const val KEY_FLOOR = "floor"
        const val KEY_INDOOR = "is_indoor"
        const val KEY_MAX_ACCURACY = "max_accuracy"
        const val KEY_INTERVAL = "interval_seconds"
        const val KEY_REQUIRE_FIX = "require_fix"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_RSSI_OFFSET = "rssi_offset"
        const val KEY_SERVER_URL = "server_url"
    }
}
