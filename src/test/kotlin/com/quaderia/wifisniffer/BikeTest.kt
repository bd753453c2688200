/*
 * Drives the bike tab with simulated GPS fixes to check trip distance, speed, pause, resume, reset
 * and the stored odometer. lat and clock live on the test instance, and JUnit makes one per test,
 * so each test starts again from 40.0 and the current time.
 */
package com.quaderia.wifisniffer

import com.quaderia.wifisniffer.Fixtures.app
import com.quaderia.wifisniffer.Fixtures.feedLocation
import com.quaderia.wifisniffer.bike.BikeTracker
import com.quaderia.wifisniffer.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BikeTest {
    @Before
    fun setUp() = Fixtures.setUp()

    private var lat = 40.0
    private var clock = System.currentTimeMillis()

    /** One fix about 100 m north of the last, 10 s later. */
    private fun ride() {
        // Advancing the main looper 10 s first keeps the fix's elapsedRealtimeNanos, which
        // feedLocation reads from SystemClock, 10 s after the last fix, in step with clock.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // One degree of latitude is about 111 km, so 0.0009 × 111 000 ≈ 100 m.
        lat += 0.0009
        clock += 10_000
        feedLocation(lat, -3.7, clock)
        ShadowLooper.idleMainLooper()
    }

    private fun openBikeTab() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { Ui.click(it, "Bici", tab = true) }

    /** Opens the bike tab, starts a trip and rides 100 m in two fixes. */
    private fun rideFirst100m() = openBikeTab().also {
        Ui.click(it, "Iniciar viaje")
        ride()
        ride()
    }

    @Test
    fun tripFedTwoFixesShowsSpeedAndDistance() {
        val activity = rideFirst100m()
        val texts = Ui.texts(activity)
        // Two fixes make one 100 m segment over 10 s: 100 / 10 = 10 m/s, × 3.6 = 36.0 km/h.
        assertTrue(texts.toString(), "Distancia: 100 m" in texts && "36.0 km/h" in texts.first { it.endsWith("km/h") })
    }

    @Test
    fun pauseStopsDistanceResumeContinuesResetKeepsOdometer() {
        val activity = rideFirst100m()
        Ui.click(activity, "Pausar")
        // A fix while paused must add nothing, so distance stays at 100 m.
        ride()
        assertTrue("Distancia: 100 m" in Ui.texts(activity))
        Ui.click(activity, "Reanudar")
        ride()
        assertTrue("Distancia: 200 m" in Ui.texts(activity))
        Ui.click(activity, "Reiniciar viaje")
        val texts = Ui.texts(activity)
        // Reset zeroes only the trip; the odometer keeps the 200 m ridden, shown as 0.20 km.
        assertTrue(texts.toString(), "Distancia: 0 m" in texts && "Odómetro: 0.20 km" in texts)
    }

    @Test
    fun odometerSetByUserIsReadBackAfterRestart() {
        val activity = openBikeTab()
        Ui.type(activity, "Odómetro (km)", "1234")
        Ui.click(activity, "Fijar odómetro")
        assertTrue("Odómetro: 1234.00 km" in Ui.texts(activity))
        // A new tracker on the same app must read the stored value back: 1234 km = 1 234 000 m.
        assertEquals(1_234_000.0, BikeTracker(app).stats.value.odometerMeters, 0.01)
    }
}
