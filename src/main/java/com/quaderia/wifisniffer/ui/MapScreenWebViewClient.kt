/*
 * Mirrors the page-load lifecycle into caller-owned Compose state. A page start sets loading and
 * clears any error, a page finish clears loading, and a failed main-frame load records an error
 * message.
 */
package com.quaderia.wifisniffer.ui

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * WebViewClient to handle loading states and errors.
 */
internal class MapScreenWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        // Clearing the error at each start means a reload hides the previous failure.
        hasError.value = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame failures set the error state. Failed subresources, such as images, leave
        // the page state untouched.
        if (request?.isForMainFrame == true) {
            isLoading.value = false
            hasError.value = true
            // A null error or description falls back to the fixed "Error de red" text.
            errorMessage.value = error?.description?.toString() ?: "Error de red"
        }
    }
}
