/*
 * Robolectric tests that drive MainActivity through Ui clicks while Fixtures feeds fake Wi-Fi
 * results and GPS fixes into the shadows, then check what lands in app.repository. The tests cover
 * one collection cycle from start to stop, JSONL export shared through a chooser, sync to a local
 * CollectorServer when it is up and when it is down, and the radius query on stored scans. Each
 * test begins with Fixtures.setUp, which clears leftover static state and grants every permission
 * the app asks for.
 */
package com.quaderia.wifisniffer

import android.content.Intent
import android.net.Uri
import collector.CollectorServer
import com.quaderia.wifisniffer.Fixtures.app
import com.quaderia.wifisniffer.Fixtures.await
import com.quaderia.wifisniffer.collect.CollectionService
import com.quaderia.wifisniffer.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    @Before
    fun setUp() = Fixtures.setUp()

    private fun openApp() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startFromScanTabStoresScanWithFixAndStopEndsLoopAndNotification() {
        val activity = openApp()
        Ui.click(activity, "Iniciar recolección")
        // Pops the intent that the start button passed to startService, so the service below runs
        // with exactly the intent the UI built.
        val started = shadowOf(app).nextStartedService
        assertEquals(CollectionService::class.java.name, started.component!!.className)
        // collectScan feeds two networks and a fix at 40.4168, -3.7038, then polls until
        // countScans grows by at least one.
        val service = Fixtures.collectScan(intent = started)

        val scan = app.repository.loadPendingScans(10).single()
        assertEquals(40.4168, scan.groundTruth!!.latitude, 1e-6)
        // feedScan gives "casa" level -50 and the empty SSID level -60, so sorting by RSSI
        // descending puts "casa" first; the empty SSID is expected back as null.
        assertEquals(listOf("casa", null), scan.observations.sortedByDescending { it.rssiDbm }.map { it.ssid })
        assertTrue(Ui.texts(activity).containsAll(listOf("Recolectando", "Scans: 1 · Observaciones: 2")))
        assertEquals(1001, shadowOf(service.get()).lastForegroundNotificationId)

        Ui.click(activity, "Detener recolección")
        assertEquals(CollectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        // After destroy, a fresh scan is fed and the main looper is run two fake minutes plus 200
        // ms of real time, so any collection loop that outlived the service would have stored a
        // second scan.
        Fixtures.feedScan()
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS)
        Thread.sleep(200)
        assertEquals(1L, app.repository.countScans())
        assertTrue("Detenido" in Ui.texts(activity))
    }

    @Test
    fun exportWritesPendingScansAsJsonlAndSharesTheFile() {
        Fixtures.collectScan().destroy()
        val activity = openApp()
        Ui.click(activity, "Exportar")
        // await idles the main looper and checks up to 400 times, 25 ms apart, so the export has
        // roughly ten seconds to start the chooser.
        await { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.quaderia.wifisniffer.fileprovider", uri.authority)
        val file = File(app.filesDir, "datasets").listFiles()!!.single()
        // The one collected scan, with its two observations, must produce exactly two lines; the
        // next assert requires that export also cleared the pending set.
        assertEquals(2, file.readLines().size)
        assertTrue(app.repository.loadPendingScans(10).isEmpty())
    }

    @Test
    fun syncSendsPendingScansToCollectorAndMarksThemSynced() {
        // Port 0 lets the OS pick a free port, and url reads back the bound one.
        val collector = CollectorServer(0).start()
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = collector.url))
        Fixtures.collectScan().destroy()
        val activity = openApp()
        Ui.click(activity, "Sincronizar")
        await({ Ui.texts(activity) }) { "Sincronizados 1 scans" in Ui.texts(activity) }
        collector.stop()

        // Counting '{' in the posted devices text counts the device objects, so two means both
        // observations were sent.
        assertEquals(2, collector.scans.single()["devices"].toString().count { it == '{' })
        assertEquals(0L, app.repository.countPendingSync())
    }

    @Test
    fun syncToServerThatIsDownLeavesScansPendingAndSaysSo() {
        // Starting and then stopping reserves a port number that nothing listens on, so the sync
        // gets a refused connection.
        val closed = CollectorServer(0).apply { start(); stop() }
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = closed.url))
        Fixtures.collectScan().destroy()
        val activity = openApp()
        Ui.click(activity, "Sincronizar")
        await { "Sincronizados 0 de 1 scans" in Ui.texts(activity) }
        assertEquals(1L, app.repository.countPendingSync())
    }

    @Test
    fun findScansNearReturnsOnlyScansWithinRadius() {
        Fixtures.collectScan(40.4168, -3.7038).destroy()
        Fixtures.collectScan(41.3874, 2.1686).destroy()
        // The first scan is about 28 m from the query point and the second hundreds of kilometres
        // away, so only the first may come back for radius 100.
        val near = app.repository.findScansNear(40.4170, -3.7040, 100.0)
        // The expected ids are the pending scans with latitude below 41, which keeps 40.4168 and
        // drops 41.3874.
        assertEquals(app.repository.loadPendingScans(10).filter { it.groundTruth!!.latitude < 41 }.map { it.scanId }, near)
    }
}
