/*
 * Wraps the screen content call as a function object taking a Composer and an int. Every argument
 * captured at construction, plus the two call arguments, is handed unchanged and in the same order
 * to bikeScreenContent. Each invocation re-runs that content with the same captured stats, states,
 * callbacks and modifier.
 */
package com.quaderia.wifisniffer.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.quaderia.wifisniffer.bike.BikeStats

internal class BikeScreenLambda5(
    private val stats: BikeStats,
    private val scanState: ScanUiState,
    private val permissionState: PermissionState,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onSelect7: (Any?) -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onAction11: () -> Unit,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * p0 and p1 are forwarded as the last two arguments after the three captured changed ints.
     * Nothing is read or altered here, so the argument order must match bikeScreenContent's
     * parameters exactly.
     */
    operator override fun invoke(p0: Composer?, p1: Int) {
return bikeScreenContent(this.stats, this.scanState, this.permissionState, this.onAction3, this.onAction4, this.onAction5, this.onAction6, this.onSelect7, this.onAction8, this.onAction9, this.onAction10, this.onAction11, this.onAction12, this.onAction13, this.modifier, this.changed, this.changed1, this.changed2, `p0`, `p1`)
    }
}
