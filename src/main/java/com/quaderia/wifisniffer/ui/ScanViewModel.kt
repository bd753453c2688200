/*
 * Mirrors the collection service's live status into one UI state flow, keeps database counts and
 * settings current, and turns user commands into calls on the repository, exporter, sync manager,
 * collection service and bike tracker. Each status emission from CollectionState overwrites the
 * running and scan fields and then calls refreshCounts. refreshCounts starts a live Wi-Fi sample
 * and reads counts on the IO dispatcher. An export loads a batch of pending scans, writes a file,
 * marks those scans exported, refreshes counts and only then sends the file to the share channel.
 */
package com.quaderia.wifisniffer.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaderia.wifisniffer.WiFiSnifferApp
import com.quaderia.wifisniffer.bike.BikeStats
import com.quaderia.wifisniffer.bike.BikeTracker
import com.quaderia.wifisniffer.collect.CollectionService
import com.quaderia.wifisniffer.collect.CollectionSettings
import com.quaderia.wifisniffer.collect.CollectionState
import com.quaderia.wifisniffer.collect.RadioMath
import com.quaderia.wifisniffer.collect.SettingsStore
import com.quaderia.wifisniffer.collect.SyncManager
import com.quaderia.wifisniffer.collect.WifiScanner
import com.quaderia.wifisniffer.data.DiscoveredNetwork
import com.quaderia.wifisniffer.data.JsonlExporter
import com.quaderia.wifisniffer.data.SnifferRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel central. Combina:
 *  - El estado del servicio de recolección (CollectionState.status).
 *  - Conteos de la base local (refrescados tras cada cambio de estado y tras exportar).
 *  - Comandos del usuario: iniciar/detener, exportar, sincronizar, guardar
 *    ajustes.
 */
class ScanViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the app's Application class to be WiFiSnifferApp. Repository, settings
     * store, exporter and bike tracker are shared instances taken from it, while the scanner is
     * created for each view model.
     */
    private val app = getApplication<WiFiSnifferApp>()
    private val repository: SnifferRepository = app.repository
    private val settingsStore: SettingsStore = app.settingsStore
    private val exporter: JsonlExporter = app.exporter
    private val scanner = WifiScanner(application)

    /**
     * Every write goes through update, an atomic read-modify-write, so the status collector, the
     * count refresh and the live sample running in separate coroutines don't overwrite each
     * other's fields.
     */
    private val _uiState = MutableStateFlow(ScanUiState())
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()

    /** Eventos de "compartir este archivo". */
    private val _shareEvents = Channel<File>(Channel.BUFFERED)
    /**
     * The buffered channel holds files until the UI collects them, and receiveAsFlow hands each
     * file to a single collector once.
     */
    val shareEvents: Flow<File> = _shareEvents.receiveAsFlow()

    init {
        // Refleja el estado del servicio en vivo.
        viewModelScope.launch {
            // Collected for the view model's whole life; each emission also triggers a database
            // read and a live scan read through refreshCounts.
            CollectionState.status.collect { status ->
                _uiState.update {
                    // The totalScans value from the service is replaced by the repository count
                    // once refreshCounts finishes.
                    it.copy(
                        isRunning = status.isRunning,
                        totalScans = status.totalScans,
                        lastMessage = status.message,
                        lastScanAtMs = status.lastScanAtMs,
                        lastApCount = status.lastApCount,
                        hasGroundTruth = status.hasGroundTruth,
                        // Conserva la última lista si el servicio no trae redes.
                        currentNetworks = if (status.currentNetworks.isNotEmpty()) {
                            status.currentNetworks
                        } else {
                            it.currentNetworks
                        }
                    )
                }
                refreshCounts()
            }
        }
        // Cargar conteos iniciales.
        viewModelScope.launch { refreshCounts() }
    }

    /**
     * Lee las redes visibles ahora mismo y las publica en el estado,
     * ordenadas por señal. No escribe en la base local.
     */
    fun sampleLiveNetworks() {
        viewModelScope.launch(Dispatchers.IO) {
            val networks = try {
                val snapshot = scanner.readResults()
                // Results whose BSSID normalizeBssid rejects are dropped; the rest are sorted
                // strongest first, so -40 dBm comes before -70 dBm.
                snapshot.results.mapNotNull { res ->
                    val bssid = RadioMath.normalizeBssid(res.BSSID) ?: return@mapNotNull null
                    // SSID vacío o "<unknown>" se trata como red oculta.
                    val ssid = res.SSID
                        ?.takeIf { it.isNotBlank() && it != "<unknown>" }
                        ?.trim()
                    // The hidden flag is ssid == null, so blank names and "<unknown>" both count
                    // as hidden networks.
                    DiscoveredNetwork(
                        ssid,
                        bssid,
                        res.level,
                        res.frequency,
                        RadioMath.channelFor(res.frequency),
                        RadioMath.bandFor(res.frequency),
                        RadioMath.isLocallyAdministered(bssid),
                        ssid == null,
                        res.capabilities
                    )
                }.sortedByDescending { it.rssiDbm }
            } catch (e: Exception) {
                Log.w("ScanViewModel", "Error al escanear redes en vivo", e)
                // A failed read gives an empty list, which the check below turns into no change.
                emptyList()
            }
            // An empty result keeps the previous list, so a failed or empty scan never blanks the
            // screen.
            if (networks.isNotEmpty()) {
                _uiState.update { it.copy(currentNetworks = networks) }
            }
        }
    }

    /** Recalcula conteos, ajustes y el flag "Wi-Fi activo". Se llama tras cada cambio de estado del servicio. */
    fun refreshCounts() {
        // sampleLiveNetworks launches its own coroutine, so the live sample runs alongside the
        // count reads and is not awaited.
        viewModelScope.launch(Dispatchers.IO) {
            // Siempre refrescamos la lista de redes primero, pase lo que pase con la base DB
            sampleLiveNetworks()
            
            try {
                val total = repository.countScans()
                val totalObs = repository.countObservations()
                val exported = repository.countExportedScans()
                val pending = repository.countPendingSync()
                // A failure checking Wi-Fi yields false instead of discarding the counts already
                // read.
                val wifiEnabled = try { 
                    scanner.isWifiEnabled 
                } catch (e: Exception) { 
                    false 
                }
                
                _uiState.update {
                    // Unexported scans are total minus exported, clamped at zero: 10 total and 12
                    // exported shows 0, not -2.
                    it.copy(
                        totalScans = total,
                        totalObservations = totalObs,
                        pendingExports = (total - exported).coerceAtLeast(0),
                        pendingSync = pending,
                        wifiEnabled = wifiEnabled,
                        settings = settingsStore.load()
                    )
                }
            } catch (e: Exception) {
                // On any failure, the previous counts and settings stay and only the message
                // changes.
                Log.e("ScanViewModel", "Error al refrescar conteos", e)
                _uiState.update { it.copy(lastMessage = "Error DB: ${e.message}") }
            }
        }
    }

    fun syncNow() {
        viewModelScope.launch {
            // The sync result's message replaces the status message, then counts refresh so
            // pendingSync reflects what was sent.
            val manager = SyncManager(repository, settingsStore)
            val result = manager.syncPending()
            _uiState.update { it.copy(lastMessage = result.message) }
            refreshCounts()
        }
    }

    fun startCollection() {
        // Counts are refreshed at once here and again when the service publishes its next status.
        CollectionService.start(app)
        refreshCounts()
    }

    fun stopCollection() {
        // No refresh here; the view depends on the service's status emission to update.
        CollectionService.stop(app)
    }

    // --- Modo Bicicleta ---

    val bikeTracker: BikeTracker = app.bikeTracker
    /**
     * Bike stats are exposed as their own flow and are not merged into uiState.
     */
    val bikeStats: StateFlow<BikeStats> = bikeTracker.stats

    fun startBikeTrip() = bikeTracker.startTrip()
    fun pauseBikeTrip() = bikeTracker.pauseTrip()
    fun resumeBikeTrip() = bikeTracker.resumeTrip()
    fun resetBikeTrip() = bikeTracker.resetTrip()
    fun setOdometer(meters: Double) = bikeTracker.setOdometer(meters)
    fun startBikeGpsListening() = bikeTracker.startListening()
    fun stopBikeGpsListening() = bikeTracker.stopListeningIfIdle()

    fun saveSettings(settings: CollectionSettings) {
        // Settings are also reloaded from the store on every refreshCounts, so the saved value
        // survives later refreshes.
        settingsStore.save(settings)
        _uiState.update { it.copy(settings = settings) }
    }

    /**
     * Exporta las filas pendientes (no exportadas, hasta EXPORT_BATCH scans)
     * a un archivo, las marca como exportadas y comparte el archivo.
     */
    fun exportPending() {
        viewModelScope.launch {
            val scans = withContext(Dispatchers.IO) {
                repository.loadPendingScans(EXPORT_BATCH)
            }
            // With nothing pending, no file is written and nothing is shared.
            if (scans.isEmpty()) {
                _uiState.update { it.copy(lastMessage = "No hay scans pendientes de exportar") }
                return@launch
            }
            val result = withContext(Dispatchers.IO) { exporter.export(scans) }
            val file = result.file
            // Without a file, the scans are not marked and remain pending for the next export.
            if (file == null) {
                _uiState.update { it.copy(lastMessage = "No se pudo generar el archivo") }
                return@launch
            }
            // Scans are marked exported only after the file exists.
            withContext(Dispatchers.IO) { repository.markExported(scans.map { it.scanId }) }
            _uiState.update { it.copy(lastMessage = "Exportados ${result.observationCount} registros de ${result.scanCount} scans") }
            refreshCounts()
            // The file is sent after the refresh is launched; the buffered channel lets the send
            // complete even before the UI collects.
            _shareEvents.send(file)
        }
    }

    companion object {
        /**
         * The maximum number of scans per export; more than 5000 pending scans need repeated
         * exports.
         */
        private const val EXPORT_BATCH = 5000
    }
}
