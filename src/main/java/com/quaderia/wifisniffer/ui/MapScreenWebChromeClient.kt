/*
 * Feeds WebView events into Compose state that the caller owns. Page progress updates the progress
 * value and the loading flag, and geolocation prompts are answered at once.
 */
package com.quaderia.wifisniffer.ui

import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * WebChromeClient to handle geolocation permissions and progress.
 */
internal class MapScreenWebChromeClient(
    private val loadProgress: MutableFloatState,
    private val isLoading: MutableState<Boolean>
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Grants geolocation to whichever origin asks, with retain set to false, so the grant is
        // not remembered.
        callback?.invoke(origin, true, false)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Maps progress from 0–100 to 0f–1f. For example, 45 becomes 0.45.
        loadProgress.floatValue = newProgress / 100f
        // Loading stays true until progress reaches exactly 100.
        isLoading.value = newProgress < 100
    }
}
