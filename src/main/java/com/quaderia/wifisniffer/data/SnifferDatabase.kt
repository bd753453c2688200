/*
 * Creates and migrates the local SQLite store holding device profiles, scan sessions and the
 * per-AP observations that belong to each session. onConfigure runs for every opened connection
 * and turns on foreign-key enforcement. With it on, deleting a session cascades to its
 * observations, and inserting a session requires an existing device_profile row. onCreate builds
 * the current schema directly, while onUpgrade moves older installs forward step by step and keeps
 * their rows.
 */
package com.quaderia.wifisniffer.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SnifferDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    init {
        // Write-ahead logging lets reads continue while a write is in progress; it is set in init
        // so it applies before the first connection is opened.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection by default; without this call neither the
        // device_id reference nor ON DELETE CASCADE is enforced.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE device_profile (
                device_id       TEXT PRIMARY KEY NOT NULL,
                manufacturer    TEXT NOT NULL,
                model           TEXT NOT NULL,
                os_version      TEXT NOT NULL,
                chipset         TEXT NOT NULL,
                rssi_offset_db  REAL NOT NULL DEFAULT 0.0,
                first_seen_ms   INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // SQLite has no boolean type, so has_fix, exported and synced hold 0 or 1. is_indoor is
        // nullable so an unknown value stays null, and ap_count is 0 unless the inserting code
        // supplies it.
        db.execSQL(
            """
            CREATE TABLE scan_session (
                scan_id                    INTEGER PRIMARY KEY AUTOINCREMENT,
                scan_uuid                  TEXT    NOT NULL UNIQUE,
                timestamp_ms               INTEGER NOT NULL,
                device_id                  TEXT    NOT NULL,
                latitude                   REAL,
                longitude                  REAL,
                altitude                   REAL,
                gps_accuracy_m             REAL,
                gps_altitude_accuracy_m    REAL,
                gps_provider               TEXT,
                gps_fix_timestamp_ms       INTEGER,
                has_fix                    INTEGER NOT NULL DEFAULT 0,
                venue_id                   TEXT,
                floor                      INTEGER,
                is_indoor                  INTEGER,
                ap_count                   INTEGER NOT NULL DEFAULT 0,
                noise_dbm                  INTEGER,
                noise_source               TEXT    NOT NULL,
                rssi_median_dbm            INTEGER,
                exported                   INTEGER NOT NULL DEFAULT 0,
                synced                     INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY (device_id) REFERENCES device_profile(device_id)
            )
            """.trimIndent(),
        )
        // Observations link to the integer scan_id, not to scan_uuid, so callers need the row id
        // returned by the session insert before they can write observations.
        db.execSQL(
            """
            CREATE TABLE observation (
                id                 INTEGER PRIMARY KEY AUTOINCREMENT,
                scan_id            INTEGER NOT NULL,
                bssid              TEXT    NOT NULL,
                bssid_randomized   INTEGER NOT NULL DEFAULT 0,
                ssid               TEXT,
                is_hidden          INTEGER NOT NULL DEFAULT 0,
                rssi_dbm           INTEGER NOT NULL,
                noise_dbm          INTEGER,
                snr_db             INTEGER,
                frequency_mhz      INTEGER NOT NULL,
                channel            INTEGER NOT NULL,
                band               TEXT    NOT NULL,
                channel_width_mhz  INTEGER,
                wifi_standard      TEXT,
                capabilities       TEXT,
                ap_type            TEXT,
                ap_id              TEXT,
                FOREIGN KEY (scan_id) REFERENCES scan_session(scan_id) ON DELETE CASCADE
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_observation_scan ON observation(scan_id)")
        db.execSQL("CREATE INDEX idx_observation_bssid ON observation(bssid)")
        db.execSQL("CREATE INDEX idx_session_timestamp ON scan_session(timestamp_ms)")
        db.execSQL("CREATE INDEX idx_session_venue ON scan_session(venue_id)")
        // The flag comes first in this composite index, so a query that filters on exported can
        // read matching rows in scan_id order straight from the index.
        db.execSQL("CREATE INDEX idx_session_exported ON scan_session(exported, scan_id)")
        // Lookup of scans that still need to be synced.
        db.execSQL("CREATE INDEX idx_session_synced ON scan_session(synced, scan_id)")
        // Indexed lat/lon lookup
        db.execSQL("CREATE INDEX idx_session_geo ON scan_session(latitude, longitude)")
    }

    /**
     * Each step is guarded by oldVersion, so a version-1 install runs both blocks in order and a
     * version-2 install runs only the second.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Non-destructive: existing scans are kept across upgrades.
        if (oldVersion < 2) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given;
            // existing rows get 0 and therefore count as unsynced.
            db.execSQL(
                "ALTER TABLE scan_session ADD COLUMN synced INTEGER NOT NULL DEFAULT 0",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_synced ON scan_session(synced, scan_id)")
        }
        if (oldVersion < 3) {
            // Drop geo triggers and table left by older installs
            try {
                db.execSQL("DROP TRIGGER IF EXISTS trg_geo_insert")
                db.execSQL("DROP TRIGGER IF EXISTS trg_geo_update")
                db.execSQL("DROP TRIGGER IF EXISTS trg_geo_delete")
                db.execSQL("DROP TABLE IF EXISTS scan_session_geo")
            } catch (e: Exception) {
                // Ignore if missing or unsupported
            }
            // This runs outside the try, so a failure here escapes onUpgrade and the open fails
            // instead of continuing without the index.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_geo ON scan_session(latitude, longitude)")
        }
    }

    companion object {
        const val DB_NAME = "wifi_sniffer.db"
        /**
         * Raising this value makes existing installs call onUpgrade with their old number, so
         * onCreate and the upgrade steps must end at the same schema.
         */
        const val DB_VERSION = 3
    }
}
