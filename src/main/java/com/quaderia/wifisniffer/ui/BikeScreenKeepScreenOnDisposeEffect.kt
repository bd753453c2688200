/*
 * Dispose handler that clears the keep-screen-on flag on the activity's window. If the activity or
 * its window is null, it does nothing.
 */
package com.quaderia.wifisniffer.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class BikeScreenKeepScreenOnDisposeEffect(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
