/*
 * Shows whether the Wi-Fi recording is running, based only on scanState.isRunning. The same flag
 * picks both the text and the colour, so the two always change together.
 */
package com.quaderia.wifisniffer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Status text of the Wi-Fi recording.
 */
internal class BikeScreenWifiHarvestingLabel(
    private val scanState: ScanUiState
) {
    @Composable
    operator fun invoke() {
        // White is used only while running. When stopped, the text falls back to the theme's
        // onSurfaceVariant colour.
        Text(text = if (scanState.isRunning) "REC ACTIVA" else "REC DETENIDA", style = MaterialTheme.typography.labelSmall, color = if (scanState.isRunning) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}
