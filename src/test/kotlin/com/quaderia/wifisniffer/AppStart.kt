/*
 * Points the saved server URL at a freshly started local collector before the activity is built,
 * then clicks through the four bottom-bar tabs in order and snapshots each one. Each tab's visible
 * texts also go to standard output. The collector is stopped only after the last tab.
 */
package com.quaderia.wifisniffer

import android.graphics.Bitmap
import android.graphics.Canvas
import collector.CollectorServer
import com.quaderia.wifisniffer.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the collector stand-in on localhost, then the real app, with a PNG and the
 * visible texts of each tab written to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // With no argument the server binds the port from the collector.port system property, 8765
        // by default, while the other tests pass 0 for a free port.
        val collector = CollectorServer().start()
        val app = RuntimeEnvironment.getApplication() as WiFiSnifferApp
        app.settingsStore.save(app.settingsStore.load().copy(serverUrl = collector.url))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val out = File("target/start").apply { mkdirs() }
        listOf("Escaneo", "Bici", "Mapa", "Ajustes").forEachIndexed { i, tab ->
            Ui.click(activity, tab, tab = true)
            val view = activity.window.decorView
            // NATIVE graphics mode lets view.draw produce real pixels; the bitmap takes the decor
            // view's size after setup, so it covers the whole window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The index prefix keeps the files in tab order, from 0-Escaneo.png to 3-Ajustes.png.
            File(out, "$i-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "$i-$tab.txt").writeText(Ui.texts(activity).joinToString("\n"))
            println("$tab: ${Ui.texts(activity)}")
        }
        collector.stop()
    }
}
