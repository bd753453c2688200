/*
 * Checks that a freshly built MainActivity lands on the scan tab, by its title prefix and start
 * button; on failure the message lists every visible text.
 */
package com.quaderia.wifisniffer

import com.quaderia.wifisniffer.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appOpensOnScanTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), "Iniciar recolección" in texts && texts.any { it.startsWith("WiFi Sniffer · Escaneo") })
    }
}
