/*
 * Dispose handler that runs the supplied stop-listening callback once the effect is disposed.
 */
package com.quaderia.wifisniffer.ui

import androidx.compose.runtime.DisposableEffectResult

internal class BikeScreenStopListeningDisposeEffect(
    private val onStopListening: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onStopListening()
    }
}
