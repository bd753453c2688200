/*
 * Chooses the speedometer status text and its colour from the tracking flag, the pause flag and
 * the speed in km/h. Both when blocks test the same conditions in the same order, so each text
 * always gets its matching colour.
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
import com.quaderia.wifisniffer.bike.BikeMath

/**
 * Etiqueta de estado del velocímetro.
 */
internal class BikeScreenSpeedometerLabel(
    private val isTracking: Boolean,
    private val isPaused: Boolean,
    private val speedKmh: Double
) {
    @Composable
    operator fun invoke() {
        // The checks run in priority order. Not tracking wins over paused, and paused wins over
        // any speed, so a paused ride shows the pause text even while moving.
        val text = when {
                        !isTracking -> "LISTO PARA RODAR"
                        isPaused -> "⏸ EN PAUSA"
                        // A speed of 1.2 or more counts as pedalling. For example, tracking and
                        // not paused at 0.8 km/h falls through to the stopped text.
                        speedKmh >= BikeMath.MIN_SPEED_THRESHOLD_KMH -> "🚴 PEDALEANDO"
                        else -> "🅿 DETENIDO"
                    }
        // If the colour conditions drift from the text conditions above, the label would show a
        // mismatched colour, such as green for a stopped rider.
        Text(text = text, style = MaterialTheme.typography.labelSmall, color = when {
                        !isTracking -> MaterialTheme.colorScheme.onSurfaceVariant
                        isPaused -> Color(0xFFD97706)
                        speedKmh >= BikeMath.MIN_SPEED_THRESHOLD_KMH -> Color(0xFF059669)
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
    }
}
