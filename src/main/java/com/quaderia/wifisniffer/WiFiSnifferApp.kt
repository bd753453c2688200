/*
 * Holds one lazily built instance of each shared component for the process; onCreate forces only
 * the update manager into existence by starting its listening, so the others are created on first
 * access.
 */
package com.quaderia.wifisniffer

import android.app.Application
import com.quaderia.wifisniffer.bike.BikeTracker
import com.quaderia.wifisniffer.collect.SettingsStore
import com.quaderia.wifisniffer.data.JsonlExporter
import com.quaderia.wifisniffer.data.SnifferRepository
import com.quaderia.wifisniffer.update.UpdateManager

class WiFiSnifferApp : Application() {

    val repository: SnifferRepository by lazy { SnifferRepository(this) }

    val settingsStore: SettingsStore by lazy { SettingsStore(this) }

    val exporter: JsonlExporter by lazy { JsonlExporter(this) }

    /**
     * Reading this also creates settingsStore.
     */
    val updateManager: UpdateManager by lazy { UpdateManager(this, settingsStore) }

    val bikeTracker: BikeTracker by lazy { BikeTracker(this) }

    override fun onCreate() {
        super.onCreate()

        updateManager.startListening()
    }
}
