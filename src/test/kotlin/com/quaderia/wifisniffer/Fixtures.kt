package com.quaderia.wifisniffer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import com.quaderia.wifisniffer.collect.CollectionService
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Feeds the shadows the app reads: permissions, Wi-Fi scan results and GPS fixes. */
object Fixtures {
    val app: WiFiSnifferApp get() = RuntimeEnvironment.getApplication() as WiFiSnifferApp

    /** Clears what the last test left in static state, then grants the app's permissions. */
    fun setUp() {
        resetProcessState()
        grantAll()
    }

    /**
     * Each test gets a new Application and main looper queue, but two statics outlive them:
     * lifecycle caches the first Application in its view model factory, so clear it; and
     * Compose's main-thread dispatcher loses a dispatch it had queued when Robolectric drops the
     * queue, then waits for it forever, so post its callback again.
     */
    fun resetProcessState() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(dispatcher)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    fun feedLocation(lat: Double, lon: Double, timeMs: Long = System.currentTimeMillis()) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = timeMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    fun feedScan() {
        val results = listOf("00:11:22:33:44:55" to "casa", "02:aa:bb:cc:dd:ee" to "").mapIndexed { i, (bssid, ssid) ->
            ScanResult().apply {
                BSSID = bssid
                SSID = ssid
                level = -50 - 10 * i
                frequency = if (i == 0) 2412 else 5180
                capabilities = "[WPA2-PSK]"
                timestamp = SystemClock.elapsedRealtime() * 1000
            }
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(results)
    }

    /** Starts the collection service with [intent] and waits for it to store one more scan at (lat, lon). */
    fun collectScan(
        lat: Double = 40.4168, lon: Double = -3.7038,
        intent: android.content.Intent? = null,
    ): ServiceController<CollectionService> {
        val before = app.repository.countScans()
        feedScan()
        feedLocation(lat, lon)
        val service = Robolectric.buildService(CollectionService::class.java, intent).create().startCommand(0, 1)
        await { app.repository.countScans() > before }
        return service
    }

    fun await(what: () -> Any? = { null }, condition: () -> Boolean) {
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out: ${what()}")
    }
}
