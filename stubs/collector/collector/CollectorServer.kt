/*
 * Stand-in for the collector server, which can't be had here: a small JDK HttpServer on localhost.
 * It keeps the scans the app posts (POST /api/scans), serves the published app version
 * (GET /api/app), pushes each published version on the update stream (GET /api/app/updates/stream),
 * serves the published APK (GET /download/app.apk) and a plain map page listing the stored scans (GET /).
 */
package collector

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class CollectorServer(port: Int = Integer.getInteger("collector.port", 8765)) {
    val scans = CopyOnWriteArrayList<JsonObject>()
    private var versionJson = """{"available":false}"""
    private var apk = ByteArray(0)
    private val streams = CopyOnWriteArrayList<OutputStream>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/api/scans") { ex -> receiveScan(ex) }
        createContext("/api/app/updates/stream") { ex -> openStream(ex) }
        createContext("/api/app") { ex -> reply(ex, 200, "application/json", versionJson.toByteArray()) }
        createContext("/download/app.apk") { ex -> reply(ex, 200, "application/vnd.android.package-archive", apk) }
        createContext("/") { ex -> reply(ex, 200, "text/html; charset=utf-8", mapPage().toByteArray()) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Publishes a version (AppVersionInfo JSON) with its APK, and pushes it to every open stream. */
    fun publish(versionJson: String, apk: ByteArray) = synchronized(streams) {
        this.versionJson = versionJson
        this.apk = apk
        val event = "data: ${versionJson.replace("\n", "")}\n\n".toByteArray()
        streams.forEach { out ->
            try {
                out.write(event)
                out.flush()
            } catch (e: Exception) {
                streams.remove(out)
            }
        }
    }

    private fun receiveScan(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, "text/plain", ByteArray(0))
        val scan = try {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        } catch (e: Exception) {
            return reply(ex, 400, "application/json", """{"status":"error"}""".toByteArray())
        }
        scans += scan
        val devices = scan["devices"]?.jsonArray?.size ?: 0
        reply(ex, 200, "application/json", """{"status":"ok","processed_devices":$devices}""".toByteArray())
    }

    /** Registers the stream under the lock that publish takes, so no version slips past a client that has its headers. */
    private fun openStream(ex: HttpExchange) = synchronized(streams) {
        ex.responseHeaders["Content-Type"] = "text/event-stream"
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.write(": connected\n\n".toByteArray())
        ex.responseBody.flush()
        streams += ex.responseBody
    }

    private fun mapPage() = buildString {
        append("<html><body><h1>Scans (${scans.size})</h1><ul>")
        scans.forEach { append("<li>${it["lat"]}, ${it["lon"]}: ${it["devices"]?.jsonArray?.size ?: 0} redes</li>") }
        append("</ul></body></html>")
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
