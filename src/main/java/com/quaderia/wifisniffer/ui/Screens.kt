/*
 * The four tab screens and the update dialog.
 */
package com.quaderia.wifisniffer.ui

import android.app.Activity
import android.view.WindowManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaderia.wifisniffer.bike.BikeMath
import com.quaderia.wifisniffer.bike.BikeStats
import com.quaderia.wifisniffer.collect.CollectionSettings
import com.quaderia.wifisniffer.update.AppVersionInfo
import com.quaderia.wifisniffer.update.PushStatus
import com.quaderia.wifisniffer.update.UpdateState
import java.io.File

@Composable
private fun ScreenColumn(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) { content() }
}

@Composable
private fun PermissionWarning(permissions: PermissionState, onRequest: () -> Unit) {
    if (!permissions.allGranted) {
        Text("Faltan permisos de ubicación, Wi-Fi o notificaciones", color = MaterialTheme.colorScheme.error)
        Button(onClick = onRequest) { Text("Conceder permisos") }
    }
}

@Composable
fun ScanScreen(
    state: ScanUiState,
    permissions: PermissionState,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
    onSync: () -> Unit,
    onExport: () -> Unit,
    onUpdateSetting: (CollectionSettings) -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenBike: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenPermissions: () -> Unit,
) = ScreenColumn {
    PermissionWarning(permissions, onRequestPermissions)
    if (!permissions.allGranted) TextButton(onClick = onOpenPermissions) { Text("Ver permisos") }
    if (!state.wifiEnabled) Text("El Wi-Fi está apagado", color = MaterialTheme.colorScheme.error)
    Text(if (state.isRunning) "Recolectando" else "Detenido", style = MaterialTheme.typography.titleMedium)
    if (state.isRunning) {
        Button(onClick = onStopScan) { Text("Detener recolección") }
    } else {
        Button(onClick = onStartScan) { Text("Iniciar recolección") }
    }
    Text("Scans: ${state.totalScans} · Observaciones: ${state.totalObservations}")
    Text("Pendientes de exportar: ${state.pendingExports} · de sincronizar: ${state.pendingSync}")
    Text("Último scan: ${state.lastApCount} redes · fix GPS: ${if (state.hasGroundTruth) "sí" else "no"}")
    state.lastMessage?.let { Text(it) }
    Row {
        Button(onClick = onExport) { Text("Exportar") }
        Button(onClick = onSync, Modifier.padding(start = 8.dp)) { Text("Sincronizar") }
    }
    Row {
        TextButton(onClick = { onUpdateSetting(state.settings.copy(requireFix = !state.settings.requireFix)) }) {
            Text(if (state.settings.requireFix) "Exigir fix GPS: sí" else "Exigir fix GPS: no")
        }
    }
    Row {
        TextButton(onClick = onOpenBike) { Text("Bici") }
        TextButton(onClick = onOpenMap) { Text("Mapa") }
        TextButton(onClick = onOpenSettings) { Text("Ajustes") }
    }
    state.currentNetworks.forEach { n ->
        Text(
            "${n.ssid ?: "(oculta)"} · ${n.bssid} · ${n.band} GHz · ${n.rssiDbm} dBm" +
                if (n.isRandomized) " · MAC aleatoria" else "",
        )
    }
}

@Composable
fun BikeScreen(
    bikeStats: BikeStats,
    state: ScanUiState,
    permissions: PermissionState,
    onStartBike: () -> Unit,
    onStopBike: () -> Unit,
    onResumeBike: () -> Unit,
    onSetOdometer: (Double) -> Unit,
    onUpdateSetting: (CollectionSettings) -> Unit,
    onResetStats: () -> Unit,
    onStartListening: () -> Unit,
    onStopListening: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val activity = LocalContext.current as? Activity
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        BikeScreenKeepScreenOnDisposeEffect(activity)
    }
    DisposableEffect(Unit) {
        onStartListening()
        BikeScreenStopListeningDisposeEffect(onStopListening)
    }
    val odometerKm = remember { mutableStateOf("") }
    ScreenColumn {
        PermissionWarning(permissions, onRequestPermissions)
        Text("${BikeMath.formatSpeed(bikeStats.currentSpeedKmh)} km/h", style = MaterialTheme.typography.displayMedium)
        BikeScreenSpeedometerLabel(bikeStats.isTracking, bikeStats.isPaused, bikeStats.currentSpeedKmh)()
        Text("Distancia: ${BikeMath.formatDistance(bikeStats.tripDistanceMeters)}")
        Text("Tiempo: ${BikeMath.formatDuration(bikeStats.tripTimeSeconds)}")
        Text("Media: ${BikeMath.formatSpeed(bikeStats.averageSpeedKmh)} km/h · Máx: ${BikeMath.formatSpeed(bikeStats.maxSpeedKmh)} km/h")
        Text("Odómetro: ${BikeMath.formatDistanceKmOnly(bikeStats.odometerMeters)} km")
        BikeScreenWifiHarvestingLabel(state)()
        Row {
            when {
                !bikeStats.isTracking -> Button(onClick = onStartBike) { Text("Iniciar viaje") }
                bikeStats.isPaused -> Button(onClick = onResumeBike) { Text("Reanudar") }
                else -> Button(onClick = onStopBike) { Text("Pausar") }
            }
            TextButton(onClick = onResetStats) { Text("Reiniciar viaje") }
        }
        OutlinedTextField(odometerKm.value, { odometerKm.value = it }, label = { Text("Odómetro (km)") })
        Button(onClick = { odometerKm.value.toDoubleOrNull()?.let { onSetOdometer(it * 1000.0) } }) { Text("Fijar odómetro") }
        Row {
            listOf(10, 30, 60).forEach { seconds ->
                TextButton(onClick = { onUpdateSetting(state.settings.copy(intervalSeconds = seconds)) }) {
                    Text(if (state.settings.intervalSeconds == seconds) "[$seconds s]" else "$seconds s")
                }
            }
        }
        Row {
            TextButton(onClick = onOpenMap) { Text("Mapa") }
            TextButton(onClick = onOpenSettings) { Text("Ajustes") }
        }
    }
}

@Composable
fun MapScreen(backendUrl: String) {
    if (backendUrl.isBlank()) {
        Text("Configurá la URL del servidor en Ajustes para ver el mapa", Modifier.padding(12.dp))
        return
    }
    val isLoading = remember { mutableStateOf(true) }
    val hasError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val progress = remember { mutableFloatStateOf(0f) }
    Column(Modifier.fillMaxSize()) {
        if (isLoading.value) LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
        if (hasError.value) Text("No se pudo cargar el mapa: ${errorMessage.value}", color = MaterialTheme.colorScheme.error)
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.setGeolocationEnabled(true)
                    webViewClient = MapScreenWebViewClient(isLoading, hasError, errorMessage)
                    webChromeClient = MapScreenWebChromeClient(progress, isLoading)
                    loadUrl(backendUrl)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
fun SettingsScreen(
    state: ScanUiState,
    permissions: PermissionState,
    onUpdateSetting: (CollectionSettings) -> Unit,
    onRequestCore: () -> Unit,
    onRequestBackground: () -> Unit,
    onRequestBattery: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenDeveloperSettings: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    updateState: UpdateState,
    pushStatus: PushStatus,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: (AppVersionInfo) -> Unit,
    onInstallUpdate: (File) -> Unit,
    onOpenInstallPermission: () -> Unit,
) = ScreenColumn {
    val s = state.settings
    val serverUrl = remember(s) { mutableStateOf(s.serverUrl.orEmpty()) }
    val interval = remember(s) { mutableStateOf(s.intervalSeconds.toString()) }
    val accuracy = remember(s) { mutableStateOf(s.maxAccuracyM.toString()) }
    val venue = remember(s) { mutableStateOf(s.venueId.orEmpty()) }
    val floor = remember(s) { mutableStateOf(s.floor?.toString().orEmpty()) }
    OutlinedTextField(serverUrl.value, { serverUrl.value = it }, label = { Text("URL del servidor") })
    OutlinedTextField(interval.value, { interval.value = it }, label = { Text("Intervalo (s)") })
    OutlinedTextField(accuracy.value, { accuracy.value = it }, label = { Text("Precisión máxima (m)") })
    OutlinedTextField(venue.value, { venue.value = it }, label = { Text("Lugar") })
    OutlinedTextField(floor.value, { floor.value = it }, label = { Text("Planta") })
    Button(onClick = {
        onUpdateSetting(
            s.copy(
                serverUrl = serverUrl.value.trim().ifBlank { null },
                intervalSeconds = interval.value.toIntOrNull() ?: s.intervalSeconds,
                maxAccuracyM = accuracy.value.toDoubleOrNull() ?: s.maxAccuracyM,
                venueId = venue.value.trim().ifBlank { null },
                floor = floor.value.toIntOrNull(),
            ),
        )
    }) { Text("Guardar ajustes") }
    TextButton(onClick = { onUpdateSetting(s.copy(isIndoor = s.isIndoor != true)) }) {
        Text(if (s.isIndoor == true) "Interior: sí" else "Interior: no")
    }
    Text("Permisos", style = MaterialTheme.typography.titleMedium)
    PermissionRow("Ubicación, Wi-Fi y notificaciones", permissions.allGranted, "Conceder", onRequestCore)
    PermissionRow("Ubicación en segundo plano", permissions.hasBackgroundLocation, "Conceder", onRequestBackground)
    PermissionRow("Sin optimización de batería", permissions.isIgnoringBatteryOptimizations, "Pedir", onRequestBattery)
    PermissionRow("GPS activo", permissions.isGpsEnabled, "Ubicación", onOpenLocationSettings)
    Row {
        TextButton(onClick = onOpenAppSettings) { Text("Ajustes de la app") }
        TextButton(onClick = onOpenDeveloperSettings) { Text("Opciones de desarrollador") }
    }
    Text("Actualizaciones", style = MaterialTheme.typography.titleMedium)
    Text("Push: ${pushStatus.name}")
    Text(
        when (updateState) {
            UpdateState.Idle -> "Sin comprobar"
            UpdateState.Checking -> "Comprobando…"
            is UpdateState.Error -> updateState.message
            is UpdateState.UpdateAvailable -> "Disponible: ${updateState.info.version_name}"
            is UpdateState.UpToDate -> "Al día: ${updateState.versionName}"
            is UpdateState.Downloading -> "Descargando ${updateState.percent}%"
            is UpdateState.ReadyToInstall -> "Lista para instalar: ${updateState.info.version_name}"
        },
    )
    Row {
        TextButton(onClick = onCheckForUpdates) { Text("Buscar actualización") }
        if (updateState is UpdateState.UpdateAvailable) TextButton(onClick = { onDownloadUpdate(updateState.info) }) { Text("Descargar") }
        if (updateState is UpdateState.ReadyToInstall) TextButton(onClick = { onInstallUpdate(updateState.file) }) { Text("Instalar") }
        TextButton(onClick = onOpenInstallPermission) { Text("Permiso de instalación") }
    }
}

@Composable
private fun PermissionRow(label: String, ok: Boolean, action: String, onClick: () -> Unit) = Row {
    Text("${if (ok) "✔" else "✘"} $label", Modifier.padding(top = 12.dp))
    if (!ok) TextButton(onClick = onClick) { Text(action) }
}

@Composable
fun UpdateDialog(
    updateState: UpdateState,
    canInstallPackages: Boolean,
    onDownload: (AppVersionInfo) -> Unit,
    onInstall: (File) -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dismiss = @Composable { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    when (updateState) {
        is UpdateState.UpdateAvailable -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Nueva versión ${updateState.info.version_name}") },
            text = { Text(updateState.info.changelog) },
            confirmButton = { TextButton(onClick = { onDownload(updateState.info) }) { Text("Descargar") } },
            dismissButton = dismiss,
        )
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Descargando ${updateState.percent}%") },
            text = { LinearProgressIndicator(progress = { updateState.percent / 100f }) },
            confirmButton = dismiss,
        )
        is UpdateState.ReadyToInstall -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Versión ${updateState.info.version_name} descargada") },
            text = { if (!canInstallPackages) Text("Permití instalar apps desde esta fuente") },
            confirmButton = {
                if (canInstallPackages) {
                    TextButton(onClick = { onInstall(updateState.file) }) { Text("Instalar") }
                } else {
                    TextButton(onClick = onOpenSettings) { Text("Permitir") }
                }
            },
            dismissButton = dismiss,
        )
        is UpdateState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Error de actualización") },
            text = { Text(updateState.message) },
            confirmButton = dismiss,
        )
        else -> Unit
    }
}
