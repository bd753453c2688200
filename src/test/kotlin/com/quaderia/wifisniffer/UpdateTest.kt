/*
 * Robolectric tests of the update flow against a local CollectorServer that publishes version JSON
 * and an APK, with the app's server URL pointed at it in setUp. They cover the check started from
 * the settings tab (newer, equal, invalid reply, server down), push notifications over the update
 * stream, and the install intent. Results are read as on-screen texts that start with an expected
 * prefix.
 */
package com.quaderia.wifisniffer

import android.app.NotificationManager
import android.content.Intent
import collector.CollectorServer
import com.quaderia.wifisniffer.Fixtures.app
import com.quaderia.wifisniffer.Fixtures.await
import com.quaderia.wifisniffer.ui.MainActivity
import com.quaderia.wifisniffer.update.PushStatus
import com.quaderia.wifisniffer.update.UpdateState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port,
     * stopped in stop.
     */
    private val collector = CollectorServer(0).start()

    /**
     * The code and name are spliced in raw, so name must not contain quotes.
     */
    private fun version(code: Int, name: String) = """{"available":true,"version_code":$code,"version_name":"$name"}"""

    @Before
    fun setUp() {
        Fixtures.setUp()
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = collector.url))
    }

    @After
    fun stop() = collector.stop()

    private fun checkFromSettingsTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.click(activity, "Ajustes", tab = true)
        Ui.click(activity, "Buscar actualización")
        return activity
    }

    /**
     * Prefix match, so status lines that carry more text after the expected words still count.
     */
    private fun awaitText(activity: MainActivity, text: String) =
        await({ Ui.texts(activity) }) { Ui.texts(activity).any { it.startsWith(text) } }

    @Test
    fun newerVersionOnServerIsOfferedAndDownloadOfUnsignedApkIsRefused() {
        // 4096 counting bytes are not a signed APK, so the offer must appear but the download must
        // fail the signer check.
        collector.publish(version(4, "0.3.0"), ByteArray(4096) { it.toByte() })
        val activity = checkFromSettingsTab()
        awaitText(activity, "Disponible: 0.3.0")
        Ui.click(activity, "Descargar")
        awaitText(activity, "El APK descargado no está firmado por el mismo desarrollador")
    }

    @Test
    fun equalVersionIsUpToDateAlsoWithTrailingSlashOnServerUrl() {
        // The saved URL gets a trailing slash; the check must still reach the version endpoint and
        // report the equal version as up to date.
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = collector.url + "/"))
        collector.publish(version(3, "0.2.1"), ByteArray(0))
        awaitText(checkFromSettingsTab(), "Al día: 0.2.1")
    }

    @Test
    fun replyThatIsNoVersionGivesError() {
        // The /api/app context answers 200 with a JSON content type, so only parsing the body can
        // fail.
        collector.publish("<html><body>502 Bad Gateway</body></html>", ByteArray(0))
        awaitText(checkFromSettingsTab(), "Respuesta inválida del servidor")
    }

    @Test
    fun serverThatIsDownGivesError() {
        // Stopped before the check, so the connection is refused rather than answered.
        collector.stop()
        awaitText(checkFromSettingsTab(), "No se pudo conectar al servidor")
    }

    @Test
    fun versionPublishedOnPushStreamPostsNotificationUntilStopped() {
        val manager = app.updateManager
        // Restarts listening so the stream connects to the URL that setUp has just saved.
        manager.stopListening()
        manager.startListening()
        // The server pushes only to streams that are already open when publish runs, so publishing
        // before CONNECTED could be missed.
        await { manager.pushStatus.value == PushStatus.CONNECTED }
        collector.publish(version(5, "0.4.0"), ByteArray(0))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.isNotEmpty() }
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        manager.stopListening()
        collector.publish(version(6, "0.5.0"), ByteArray(0))
        collector.publish(version(7, "0.6.0"), ByteArray(0))
        // Gives any push that still leaked after stopListening one second of real time to arrive;
        // updateState must not have moved to version 7.
        Thread.sleep(1_000)
        assertNotEquals(7, (manager.updateState.value as? UpdateState.UpdateAvailable)?.info?.version_code)
    }

    @Test
    fun installOpensPackageInstallerThroughFileProvider() {
        // A one-byte file under cacheDir/updates is enough, since only the install intent is
        // checked, not the APK.
        val apk = File(app.cacheDir, "updates/wifi-sniffer-update.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        app.updateManager.triggerInstall(apk)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK must be shared as a content URI from the app's FileProvider authority.
        assertEquals("com.quaderia.wifisniffer.fileprovider", install.data!!.authority)
    }
}
