/*
 * Uploads pending scans one at a time to the configured server, marks those the client accepted as
 * synced, and returns counts with a status message. serverUrl is read from SettingsStore on every
 * call. The method stops early with zero counts when the URL is null or blank or when nothing is
 * pending.
 */
package com.quaderia.wifisniffer.collect

import com.quaderia.wifisniffer.data.ScanMapper
import com.quaderia.wifisniffer.data.SnifferRepository
import com.quaderia.wifisniffer.data.SyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates one synchronization pass: loads pending scans from the repository, posts them
 * sequentially to the server, and marks successful ones as synced.
 */
class SyncManager(
    private val repository: SnifferRepository,
    private val settingsStore: SettingsStore,
) {
    data class SyncResult(
        val attempted: Int,
        val synced: Int,
        val message: String,
    )

    suspend fun syncPending(): SyncResult = withContext(Dispatchers.IO) {
        val settings = settingsStore.load()
        val serverUrl = settings.serverUrl
        if (serverUrl.isNullOrBlank()) {
            return@withContext SyncResult(0, 0, "Sin URL de servidor configurada")
        }
        /**
         * BATCH_SIZE is the only argument passed to the repository here.
         */
        val pending = repository.loadPendingSyncScans(BATCH_SIZE)
        if (pending.isEmpty()) {
            return@withContext SyncResult(0, 0, "No hay scans pendientes de sincronizar")
        }
        val client = SyncClient(serverUrl)
        val syncedIds = mutableListOf<Long>()
        for (scan in pending) {
            val payload = ScanMapper.toSyncPayload(scan)
            // A failed post only skips this scan: its id is left out of markSynced, and the loop
            // moves on to the next scan.
            if (client.postScan(payload)) {
                syncedIds.add(scan.scanId)
            }
        }
        repository.markSynced(syncedIds)
        /**
         * For example, 5 pending scans with 3 accepted give "Sincronizados 3 de 5 scans".
         */
        val msg = if (syncedIds.size == pending.size) {
            "Sincronizados ${syncedIds.size} scans"
        } else {
            "Sincronizados ${syncedIds.size} de ${pending.size} scans"
        }
        SyncResult(pending.size, syncedIds.size, msg)
    }

    private companion object {
        const val BATCH_SIZE = 500
    }
}
