/*
 * Stores Wi-Fi scan sessions with their access-point observations and the profile of the recording
 * device in SQLite, reads them back for export or sync, and flags them once handled. A session is
 * written together with its device profile and observations in one transaction. Reads join each
 * session to its device profile and fetch observations with a separate query per scan. Export and
 * sync progress are tracked independently by the exported and synced columns, which the load,
 * count and mark methods filter on or set.
 */
package com.quaderia.wifisniffer.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

/**
 * Strato di persistenza sopra [SnifferDatabase]. Scan e osservazioni vengono
 * scritte insieme nella stessa transaction.
 */
class SnifferRepository(context: Context) {

    /**
     * The same helper serves every read and write, so the device-profile upsert called from
     * insertScan runs on the same database and inside its open transaction.
     */
    private val helper = SnifferDatabase(context)

    /**
     * A new device gets its row with first_seen_ms; a known device keeps its first_seen_ms and has
     * only its other columns updated.
     */
    fun upsertDeviceProfile(profile: DeviceProfile, nowMs: Long) {
        val values = ContentValues().apply {
            put("device_id", profile.deviceId)
            put("manufacturer", profile.manufacturer)
            put("model", profile.model)
            put("os_version", profile.osVersion)
            put("chipset", profile.chipset)
            put("rssi_offset_db", profile.rssiOffsetDb)
            put("first_seen_ms", nowMs)
        }
        val db = helper.writableDatabase
        if (db.insertWithOnConflict("device_profile", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            values.remove("first_seen_ms")
            db.update("device_profile", values, "device_id = ?", arrayOf(profile.deviceId))
        }
    }

    /**
     * Inserisce una scan session + tutte le osservazioni in transaction. Ritorna
     * l'id della sessione (o -1 se fallisce).
     */
    fun insertScan(session: ScanSession, deviceProfile: DeviceProfile, nowMs: Long): Long {
        // Everything below sits between beginTransaction and the endTransaction in finally, so an
        // exception skips setTransactionSuccessful and rolls back all rows written here.
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            upsertDeviceProfile(deviceProfile, nowMs)

            val scanValues = ContentValues().apply {
                put("scan_uuid", session.scanUuid)
                put("timestamp_ms", session.timestampMs)
                put("device_id", session.deviceId)
                // Location columns are written only when ground truth exists, and has_fix records
                // which case applied, 1 with a fix and 0 without.
                session.groundTruth?.let { gt ->
                    put("latitude", gt.latitude)
                    put("longitude", gt.longitude)
                    gt.altitude?.let { put("altitude", it) }
                    put("gps_accuracy_m", gt.accuracyM)
                    gt.altitudeAccuracyM?.let { put("gps_altitude_accuracy_m", it) }
                    put("gps_provider", gt.provider)
                    put("gps_fix_timestamp_ms", gt.fixTimestampMs)
                    put("has_fix", 1)
                } ?: put("has_fix", 0)
                session.venueId?.let { put("venue_id", it) }
                session.floor?.let { put("floor", it) }
                session.isIndoor?.let { put("is_indoor", if (it) 1 else 0) }
                put("ap_count", session.apCount)
                session.noiseDbm?.let { put("noise_dbm", it) }
                put("noise_source", session.noiseSource)
                // Median RSSI sopra tutte le osservazioni della session.
                val rssis = session.observations.map { it.rssiDbm }.sorted()
                if (rssis.isNotEmpty()) {
                    put("rssi_median_dbm", rssis[rssis.size / 2])
                }
                put("exported", 0)
            }
            val scanId = db.insert("scan_session", null, scanValues)
            // If the session insert fails, the method returns -1 before any observation is
            // written, and the device profile upserted above is still committed.
            if (scanId == -1L) {
                db.setTransactionSuccessful()
                return -1L
            }

            // Each observation references the new session through scan_id; the return value of
            // these inserts is not checked.
            session.observations.forEach { obs ->
                val obsValues = ContentValues().apply {
                    put("scan_id", scanId)
                    put("bssid", obs.bssid)
                    put("bssid_randomized", if (obs.isRandomized) 1 else 0)
                    obs.ssid?.let { put("ssid", it) }
                    put("is_hidden", if (obs.isHidden) 1 else 0)
                    put("rssi_dbm", obs.rssiDbm)
                    obs.noiseDbm?.let { put("noise_dbm", it) }
                    obs.snrDb?.let { put("snr_db", it) }
                    put("frequency_mhz", obs.frequencyMhz)
                    put("channel", obs.channel)
                    put("band", obs.band)
                    obs.channelWidthMhz?.let { put("channel_width_mhz", it) }
                    obs.wifiStandard?.let { put("wifi_standard", it) }
                    obs.capabilities?.let { put("capabilities", it) }
                    obs.apType?.let { put("ap_type", it) }
                    obs.apId?.let { put("ap_id", it) }
                }
                db.insert("observation", null, obsValues)
            }
            db.setTransactionSuccessful()
            scanId
        } finally {
            db.endTransaction()
        }
    }

    fun countScans(): Long = count("scan_session")

    fun countObservations(): Long = count("observation")

    fun countExportedScans(): Long =
        rawQueryLong("SELECT COUNT(*) FROM scan_session WHERE exported = 1")

    /**
     * The table name is placed into the SQL text directly; only the fixed table names from the
     * callers above reach it.
     */
    private fun count(table: String): Long = rawQueryLong("SELECT COUNT(*) FROM $table")

    /**
     * Reads the first column of the first row as a Long, and returns 0 when the query yields no
     * row.
     */
    private fun rawQueryLong(sql: String): Long {
        val cursor = helper.readableDatabase.rawQuery(sql, null)
        cursor.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return 0L
    }

    /**
     * Carica fino a [limit] scan non ancora esportate, con tutte le osservazioni.
     */
    fun loadPendingScans(limit: Int): List<ExportableScan> = loadScans("s.exported = 0", limit)

    /**
     * Carica fino a [limit] scan non ancora sincronizzate. Riusa la
     * stessa shape di [loadPendingScans] ma con filtro diverso.
     */
    fun loadPendingSyncScans(limit: Int): List<ExportableScan> = loadScans("s.synced = 0", limit)

    /**
     * The where text is placed into the SQL as is, while limit is bound as a parameter. Rows come
     * back in ascending scan_id order, so repeated calls after marking the returned ids walk
     * forward through the backlog.
     */
    private fun loadScans(where: String, limit: Int): List<ExportableScan> {
        val result = mutableListOf<ExportableScan>()
        val db = helper.readableDatabase
        val cursor = db.rawQuery(
            """
            SELECT s.scan_id, s.scan_uuid, s.timestamp_ms, s.device_id,
                   s.latitude, s.longitude, s.altitude,
                   s.gps_accuracy_m, s.gps_altitude_accuracy_m,
                   s.gps_provider, s.gps_fix_timestamp_ms,
                   s.venue_id, s.floor, s.is_indoor,
                   s.noise_dbm, s.noise_source,
                   d.manufacturer, d.model, d.os_version, d.chipset, d.rssi_offset_db
            FROM scan_session s
            LEFT JOIN device_profile d ON d.device_id = s.device_id
            WHERE $where
            ORDER BY s.scan_id ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        )
        cursor.use { c ->
            while (c.moveToNext()) {
                val scanId = c.getLong(0)
                // Ground truth is rebuilt only when both latitude and longitude are non-null; a
                // missing accuracy becomes 0.0 and a missing provider an empty string.
                val gt = if (!c.isNull(4) && !c.isNull(5)) GroundTruth(
                    latitude = c.getDouble(4),
                    longitude = c.getDouble(5),
                    altitude = if (c.isNull(6)) null else c.getDouble(6),
                    accuracyM = if (c.isNull(7)) 0.0 else c.getDouble(7),
                    altitudeAccuracyM = if (c.isNull(8)) null else c.getDouble(8),
                    provider = c.getString(9) ?: "",
                    fixTimestampMs = c.getLong(10)
                ) else null

                // Because of the LEFT JOIN, a session with no matching device_profile row still
                // loads, with its profile fields read as null and replaced by "unknown" and an
                // offset of 0.0.
                val profile = DeviceProfile(
                    deviceId = c.getString(3) ?: "unknown",
                    manufacturer = if (!c.isNull(16)) c.getString(16) else "unknown",
                    model = if (!c.isNull(17)) c.getString(17) else "unknown",
                    osVersion = if (!c.isNull(18)) c.getString(18) else "unknown",
                    chipset = if (!c.isNull(19)) c.getString(19) else "unknown",
                    rssiOffsetDb = if (!c.isNull(20)) c.getDouble(20) else 0.0
                )

                // Runs one extra query per scan while the outer cursor is still open.
                val observations = loadObservations(scanId)

                result.add(
                    ExportableScan(
                        scanId = scanId,
                        scanUuid = c.getString(1),
                        timestampMs = c.getLong(2),
                        groundTruth = gt,
                        venueId = c.getString(11),
                        floor = if (c.isNull(12)) null else c.getInt(12),
                        isIndoor = if (c.isNull(13)) null else c.getInt(13) == 1,
                        noiseDbm = if (c.isNull(14)) null else c.getInt(14),
                        noiseSource = c.getString(15) ?: NoiseSource.ESTIMATED_P10,
                        deviceProfile = profile,
                        observations = observations
                    )
                )
            }
        }
        return result
    }

    /**
     * Observations return in ascending id order. Nullable integer columns are checked with isNull
     * first, since getInt on a null column does not yield null.
     */
    private fun loadObservations(scanId: Long): List<Observation> {
        val out = mutableListOf<Observation>()
        val cursor = helper.readableDatabase.rawQuery(
            """SELECT bssid, bssid_randomized, ssid, is_hidden, rssi_dbm, noise_dbm, snr_db,
       frequency_mhz, channel, band, channel_width_mhz, wifi_standard,
       capabilities, ap_type, ap_id
FROM observation WHERE scan_id = ? ORDER BY id ASC""",
            arrayOf(scanId.toString())
        )
        cursor.use { c ->
            while (c.moveToNext()) {
                out.add(
                    Observation(
                        bssid = c.getString(0),
                        isRandomized = c.getInt(1) == 1,
                        ssid = c.getString(2),
                        isHidden = c.getInt(3) == 1,
                        rssiDbm = c.getInt(4),
                        noiseDbm = if (c.isNull(5)) null else c.getInt(5),
                        snrDb = if (c.isNull(6)) null else c.getInt(6),
                        frequencyMhz = c.getInt(7),
                        channel = c.getInt(8),
                        band = c.getString(9),
                        channelWidthMhz = if (c.isNull(10)) null else c.getInt(10),
                        wifiStandard = c.getString(11),
                        capabilities = c.getString(12),
                        apType = c.getString(13),
                        apId = c.getString(14)
                    )
                )
            }
        }
        return out
    }

    fun markExported(scanIds: List<Long>) = markScans("exported = 1", scanIds)

    fun markSynced(scanIds: List<Long>) = markScans("synced = 1", scanIds)

    /**
     * Applica [setClause] alle scan con i [scanIds] indicati, in transaction.
     */
    private fun markScans(setClause: String, scanIds: List<Long>) {
        // An empty list returns early, so no UPDATE with an empty IN () list is built.
        if (scanIds.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // One placeholder per id, e.g. ids [5, 7, 9] give "?,?,?" and the arguments "5", "7",
            // "9"; the ids are bound rather than written into the SQL.
            val placeholders = scanIds.joinToString(",") { "?" }
            val args = scanIds.map { it.toString() }.toTypedArray()
            db.execSQL(
                "UPDATE scan_session SET $setClause WHERE scan_id IN ($placeholders)",
                args
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun countPendingSync(): Long =
        rawQueryLong("SELECT COUNT(*) FROM scan_session WHERE synced = 0")

    /** scan_id delle scan i cui GPS ricadono nel bounding box di ±[radiusMeters]. */
    fun findScansNear(latitude: Double, longitude: Double, radiusMeters: Double): List<Long> {
        // About 111,320 m per degree of latitude, so a radius of 1,113.2 m gives dLat = 0.01
        // degrees.
        val dLat = radiusMeters / 111_320.0
        // The cosine is floored at 1e-6 so the longitude span stays finite at the poles, where the
        // cosine reaches zero.
        val cosLat = kotlin.math.cos(Math.toRadians(latitude)).coerceAtLeast(1e-6)
        // Degrees of longitude shrink with cos(latitude). At latitude 60 the cosine is 0.5, so
        // 1,113.2 m gives dLon = 0.02 degrees, twice dLat.
        val dLon = radiusMeters / (111_320.0 * cosLat)
        val ids = mutableListOf<Long>()
        // The filter is a rectangle, not a circle, so scans near its corners can lie up to about
        // 1.41 times the radius away. Sessions without coordinates fail every comparison and are
        // never returned.
        helper.readableDatabase.rawQuery(
            """SELECT scan_id
FROM scan_session
WHERE latitude >= ? AND latitude <= ?
  AND longitude >= ? AND longitude <= ?""",
            arrayOf(
                (latitude - dLat).toString(), (latitude + dLat).toString(),
                (longitude - dLon).toString(), (longitude + dLon).toString()
            )
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        return ids
    }

    /**
     * A random UUID rendered as a string.
     */
    fun newScanUuid(): String = UUID.randomUUID().toString()

    /**
     * Closes the helper; the repository is not used after this call.
     */
    fun close() = helper.close()
}
