/*
 * Robolectric tests of the main screens, driven through Ui: switching the four bottom-bar tabs,
 * saving a setting and reading it back, the map tab's WebView URL, and the buttons that request
 * permissions or open system settings. setUp only resets process state and grants nothing, so the
 * permission button is still on screen for the last test.
 */
package com.quaderia.wifisniffer

import android.Manifest
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.quaderia.wifisniffer.Fixtures.app
import com.quaderia.wifisniffer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = Fixtures.resetProcessState()

    private fun openApp() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null if
     * there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun bottomBarSwitchesBetweenTheFourTabs() {
        val activity = openApp()
        // The map tab is paired with null because only its title text is checked there.
        listOf("Bici" to "Iniciar viaje", "Mapa" to null, "Ajustes" to "Guardar ajustes", "Escaneo" to "Iniciar recolección")
            .forEach { (tab, shown) ->
                Ui.click(activity, tab, tab = true)
                val texts = Ui.texts(activity)
                // The message lists every text on screen, so a failing tab shows what was actually
                // rendered.
                assertTrue(texts.toString(), "WiFi Sniffer · $tab" in texts && (shown == null || shown in texts))
            }
    }

    @Test
    fun settingChangedOnSettingsTabIsSavedAndReadBack() {
        val activity = openApp()
        Ui.click(activity, "Ajustes", tab = true)
        // The button's label shows the current value, so clicking "Interior: no" must store
        // isIndoor = true. Leaving the tab and coming back then checks that the label is rebuilt
        // from the saved settings.
        Ui.click(activity, "Interior: no")
        assertEquals(true, app.settingsStore.load().isIndoor)
        Ui.click(activity, "Escaneo", tab = true)
        Ui.click(activity, "Ajustes", tab = true)
        assertTrue("Interior: sí" in Ui.texts(activity))
    }

    @Test
    fun mapTabLoadsTheConfiguredServer() {
        // The loaded URL must match the saved one exactly, trailing slash included.
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = "http://127.0.0.1:9/"))
        val activity = openApp()
        Ui.click(activity, "Mapa", tab = true)
        assertEquals("http://127.0.0.1:9/", shadowOf(webView(activity.window.decorView)!!).lastLoadedUrl)
    }

    @Test
    fun permissionButtonsRequestPermissionsAndOpenSettings() {
        val activity = openApp()
        Ui.click(activity, "Conceder permisos")
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        Ui.click(activity, "Ajustes", tab = true)
        Ui.click(activity, "Opciones de desarrollador")
        // Each nextStartedActivity call pops one intent, so the two asserts check the two clicks
        // in order.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        Ui.click(activity, "Pedir")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }
}
