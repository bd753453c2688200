package com.quaderia.wifisniffer.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.quaderia.wifisniffer.BuildConfig
import com.quaderia.wifisniffer.R
import com.quaderia.wifisniffer.collect.SettingsStore
import com.quaderia.wifisniffer.ui.MainActivity
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Gestor de actualizaciones via SSE (Server-Sent Events).
 * Mantiene una conexión persistente con el servidor para recibir
 * notificaciones push de nuevas versiones en tiempo real.
 */
class UpdateManager(
    private val context: Context,
    private val settingsStore: SettingsStore,
) {

    // Scope propio con SupervisorJob sobre el dispatcher de IO
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── Estados StateFlow ──────────────────────────────────────────
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    private val _pushStatus = MutableStateFlow(PushStatus.DISCONNECTED)
    val pushStatus: StateFlow<PushStatus> = _pushStatus.asStateFlow()

    private var streamJob: Job? = null

    // Controla que no notifiquemos la misma versión más de una vez
    private var lastNotifiedVersionCode: Int = 0

    init {
        createNotificationChannel()
    }

    // ── Control del stream SSE ─────────────────────────────────────

    fun startListening() {
        if (streamJob?.isActive == true) return
        streamJob = scope.launch { listenForUpdates() }
    }

    fun stopListening() {
        streamJob?.cancel()
        streamJob = null
        _pushStatus.value = PushStatus.DISCONNECTED
    }

    private suspend fun listenForUpdates() {
        while (currentCoroutineContext().isActive) {
            val serverUrl = settingsStore.load().serverUrl?.trimEnd('/')
            if (serverUrl.isNullOrBlank()) {
                _pushStatus.value = PushStatus.DISCONNECTED
                delay(8_000)
                continue
            }
            val streamUrl = "$serverUrl/api/app/updates/stream"

            _pushStatus.value = PushStatus.CONNECTING
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Accept", "text/event-stream")
                    connectTimeout = 12_000
                    readTimeout   = 60_000  // se cierra y reconecta si no hay datos
                    doInput       = true
                }

                val code = conn.responseCode
                if (code !in 200..299) {
                    _pushStatus.value = PushStatus.DISCONNECTED
                } else {
                    _pushStatus.value = PushStatus.CONNECTED
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    while (currentCoroutineContext().isActive) {
                        val line = reader.readLine() ?: break
                        if (line.startsWith("data:")) {
                            val data = line.substring(5).trim()
                            if (data.isNotEmpty()) handleVersionData(data, manual = false)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Conexión SSE: ${e.message}")
                _pushStatus.value = PushStatus.DISCONNECTED
            } finally {
                conn?.disconnect()
            }

            delay(5_000)
        }
    }

    // ── Verificación manual ────────────────────────────────────────

    fun checkForUpdate(manual: Boolean = false) {
        scope.launch {
            if (manual) _updateState.value = UpdateState.Checking

            val serverUrl = settingsStore.load().serverUrl?.trimEnd('/')
            if (serverUrl.isNullOrBlank()) {
                if (manual) {
                    _updateState.value = UpdateState.Error("Configurá primero la URL del servidor")
                }
                return@launch
            }

            try {
                val url = URL("$serverUrl/api/app")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout    = 8_000
                    requestMethod  = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                handleVersionData(responseText, manual)
            } catch (e: Exception) {
                Log.w(TAG, "Error comprobando actualización", e)
                if (manual) {
                    _updateState.value = UpdateState.Error(
                        "No se pudo conectar al servidor: ${e.localizedMessage}"
                    )
                }
            }
        }
    }

    // ── Procesamiento del JSON de versión recibido ─────────────────

    private fun handleVersionData(jsonText: String, manual: Boolean) {
        try {
            val versionInfo = json.decodeFromString(AppVersionInfo.serializer(), jsonText)

            if (!versionInfo.available) {
                if (manual) {
                    _updateState.value = UpdateState.Error("No hay APK disponible en el servidor")
                }
                return
            }

            // versionCode de esta compilación
            val currentVersionCode = BuildConfig.VERSION_CODE

            if (versionInfo.version_code > currentVersionCode) {
                _updateState.value = UpdateState.UpdateAvailable(versionInfo)

                // Notificación nativa del sistema (solo una vez por versión)
                if (versionInfo.version_code != lastNotifiedVersionCode) {
                    lastNotifiedVersionCode = versionInfo.version_code
                    showNotification(versionInfo)
                }
            } else {
                if (manual) {
                    _updateState.value = UpdateState.UpToDate(currentVersionCode, BuildConfig.VERSION_NAME)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando datos de versión", e)
            if (manual) {
                _updateState.value = UpdateState.Error("Respuesta inválida del servidor")
            }
        }
    }

    // ── Descarga del APK ──────────────────────────────────────────

    fun downloadUpdate(info: AppVersionInfo) {
        scope.launch {
            val serverUrl = settingsStore.load().serverUrl?.trimEnd('/') ?: return@launch
            val downloadUrl = if (info.download_url.startsWith("http")) {
                info.download_url
            } else {
                "$serverUrl${info.download_url}"
            }

            _updateState.value = UpdateState.Downloading(0, 0L, info.size_bytes)

            try {
                // Prepara el archivo local en almacenamiento privado de caché
                val cacheDir = File(context.cacheDir, "updates")
                cacheDir.mkdirs()
                val apkFile = File(cacheDir, "wifi-sniffer-update.apk")
                if (apkFile.exists()) apkFile.delete() // Limpiar caches anteriores

                val url = URL(downloadUrl)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout    = 30_000
                }

                val totalBytes = if (conn.contentLengthLong > 0) conn.contentLengthLong else info.size_bytes
                var downloadedBytes = 0L

                conn.inputStream.use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(16384)
                        var bytesRead: Int
                        var lastUpdateTimestamp = System.currentTimeMillis()

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead

                            // Notificar progreso como mucho cada 250ms o al completar la descarga
                            val now = System.currentTimeMillis()
                            if (now - lastUpdateTimestamp > 250 || downloadedBytes == totalBytes) {
                                lastUpdateTimestamp = now
                                val percent = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt() else 0
                                _updateState.value = UpdateState.Downloading(percent, downloadedBytes, totalBytes)
                            }
                        }
                    }
                }
                conn.disconnect()

                // El APK debe ser de este mismo paquete y estar firmado con el mismo certificado
                if (!isSignedLikeThisApp(apkFile)) {
                    apkFile.delete()
                    _updateState.value = UpdateState.Error("El APK descargado no está firmado por el mismo desarrollador")
                    return@launch
                }

                // Descarga exitosa
                _updateState.value = UpdateState.ReadyToInstall(apkFile, info)
            } catch (e: Exception) {
                Log.e(TAG, "Fallo en la descarga del APK", e)
                _updateState.value = UpdateState.Error("Fallo al descargar actualización: ${e.message}")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigners = archive.signingInfo?.apkContentsSigners ?: return false
                val ownSigners = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners ?: return false
                archiveSigners.isNotEmpty() && archiveSigners.toSet() == ownSigners.toSet()
            } else {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigners = archive.signatures ?: return false
                val ownSigners = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures ?: return false
                archiveSigners.isNotEmpty() && archiveSigners.toSet() == ownSigners.toSet()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando la firma del APK", e)
            false
        }
    }

    // ── Instalación asistida ──────────────────────────────────────

    fun canInstallPackages(): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun triggerInstall(apkFile: File) {
        try {
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando instalador de Android", e)
            _updateState.value = UpdateState.Error("Error al iniciar instalación: ${e.message}")
        }
    }

    fun dismissUpdate() {
        _updateState.value = UpdateState.Idle
    }

    // ── Notificación nativa ───────────────────────────────────────

    private fun createNotificationChannel() {
        val notificationManagerService = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_UPDATES_ID,
            context.getString(R.string.channel_updates_title),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificaciones de nuevas versiones push disponibles"
            enableLights(true)
            enableVibration(true)
        }
        notificationManagerService?.createNotificationChannel(channel)
    }

    private fun showNotification(versionInfo: AppVersionInfo) {
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_UPDATE_AVAILABLE, true)
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 101, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_UPDATES_ID)
            .setSmallIcon(R.drawable.ic_stat_wifi)
            .setContentTitle(context.getString(R.string.notif_update_title))
            .setContentText(context.getString(R.string.notif_update_body, versionInfo.version_name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.notify(NOTIF_UPDATE_ID, builder.build())
    }

    companion object {
        private const val TAG   = "UpdateManager"
        const val NOTIF_UPDATE_ID      = 2024
        const val CHANNEL_UPDATES_ID   = "channel_app_updates"
        const val EXTRA_UPDATE_AVAILABLE = "extra_update_available"
    }
}
