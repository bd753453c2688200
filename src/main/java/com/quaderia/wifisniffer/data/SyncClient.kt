/*
 * Posts one scan to the collector server as JSON and reads its SyncResponse.
 */
package com.quaderia.wifisniffer.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

class SyncClient(private val serverUrl: String) {
    private val json = Json { ignoreUnknownKeys = true }

    /** True when the server answers 2xx with status "ok"; false on an HTTP or network error. */
    fun postScan(payload: SyncScanPayload): Boolean = try {
        val conn = URL("${serverUrl.trimEnd('/')}/api/scans").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.encodeToString(SyncScanPayload.serializer(), payload).toByteArray()) }
            conn.responseCode in 200..299 && json.decodeFromString(
                SyncResponse.serializer(), conn.inputStream.bufferedReader().use { it.readText() },
            ).status == "ok"
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Log.w("SyncClient", "Fallo al enviar scan", e)
        false
    }
}
