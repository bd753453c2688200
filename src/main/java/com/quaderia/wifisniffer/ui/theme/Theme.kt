/*
 * Wraps Compose content in MaterialTheme. On Android 12 and later it uses a dynamic color scheme
 * derived from the wallpaper, and on older devices one of two fixed palettes, with the dark-theme
 * flag choosing light or dark.
 */
package com.quaderia.wifisniffer.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Fallback palettes for devices without dynamic color (below Android 12)
private val LightColors = lightColorScheme(
    primary = Color(0xFF0B6B4F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9CF2D2),
    onPrimaryContainer = Color(0xFF002114),
    secondary = Color(0xFF4B635A),
    tertiary = Color(0xFF3F6374),
    error = Color(0xFFBA1A1A)
)

/**
 * Overrides the same color roles as LightColors; any role not set keeps the Material default dark
 * value.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FE7C4),
    onPrimary = Color(0xFF003826),
    primaryContainer = Color(0xFF00513A),
    onPrimaryContainer = Color(0xFF9CF2D2),
    secondary = Color(0xFFB1CCC0),
    tertiary = Color(0xFFA7CDDF),
    error = Color(0xFFFFB4AB)
)

/**
 * darkTheme defaults to the system setting, so callers pass it only to force a mode.
 */
@Composable
fun WiFiSnifferTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val colorScheme = when {
        // Dynamic schemes need API 31 (S), so the version check comes first and darkTheme chooses
        // only between light and dark within each branch.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
