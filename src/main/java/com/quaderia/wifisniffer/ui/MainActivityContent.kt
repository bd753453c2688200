/*
 * Builds the main screen's Compose content for its activity. It gathers state from the app's
 * update manager and the activity's ScanViewModel, collecting each flow as Compose state so every
 * new value recomposes the screen. Three launched effects start scanning, update checking and
 * location handling. A Scaffold then lays out the top bar, bottom bar and body around a shared tab
 * index, and the update dialog is composed after it.
 */
package com.quaderia.wifisniffer.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaderia.wifisniffer.WiFiSnifferApp
import com.quaderia.wifisniffer.update.AppVersionInfo
import java.io.File

@Suppress("LongMethod", "CyclomaticComplexMethod")
internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    @Suppress("LongMethod")
    operator fun invoke() {
        // The cast throws ClassCastException if the application is not a WiFiSnifferApp.
        val app = activity.application as WiFiSnifferApp
        val updateManager = app.updateManager
        val updateState by updateManager.updateState.collectAsState()
        val pushStatus by updateManager.pushStatus.collectAsState()
        // viewModel() resolves from the nearest ViewModelStoreOwner, so recompositions get the
        // same instance rather than a new one.
        val viewModel: ScanViewModel = viewModel()
        val state by viewModel.uiState.collectAsState()
        val bikeStats by viewModel.bikeStats.collectAsState()
        // Plain remember, not rememberSaveable, so the selected tab resets to 0 when the activity
        // is recreated.
        val currentTabState = remember { mutableIntStateOf(0) }
        var currentTab by currentTabState

        // Runs once when first composed
        LaunchedEffect(Unit) {
            scanEffect(viewModel, activity)
        }

        // Runs once when first composed
        LaunchedEffect(Unit) {
            updateCheckEffect(viewModel, updateManager)
        }

        // Re-runs whenever the location permission state changes
        val hasLocation = activity.permissions.hasLocation
        LaunchedEffect(hasLocation) {
            locationEffect(activity, viewModel)
        }

        // currentTab is the one value the three slots share: the bottom bar writes it through
        // onTabSelected, and the write recomposes the top bar and body with the new tab.
        Scaffold(
            topBar = { mainTopBarContent(currentTab = currentTab) },
            bottomBar = {
                mainBottomBarContent(
                    currentTab = currentTab,
                    onTabSelected = { currentTab = it },
                )
            },
        ) { paddingValues ->
            mainBodyContent(
                activity = activity,
                viewModel = viewModel,
                updateManager = updateManager,
                currentTab = currentTabState,
                state = state,
                bikeStats = bikeStats,
                updateState = updateState,
                pushStatus = pushStatus,
                paddingValues = paddingValues,
            )
        }

        // ── Update dialog ───────────────────────────────────────────────────
        val canInstallPackages = updateManager.canInstallPackages()
        // Each callback is remembered keyed on updateManager, so its lambda keeps the same
        // identity across recompositions and is rebuilt only if the manager instance changes.
        val onDownload = remember(updateManager) {
            { info: AppVersionInfo -> updateManager.downloadUpdate(info) }
        }
        val onInstall = remember(updateManager) { { file: File -> updateManager.triggerInstall(file) } }
        val onOpenSettings =
            remember(
                updateManager,
            ) { { updateManager.openInstallPermissionSettings() } }
        val onDismiss = remember(updateManager) { { updateManager.dismissUpdate() } }
        UpdateDialog(
            updateState = updateState,
            canInstallPackages = canInstallPackages,
            onDownload = onDownload,
            onInstall = onInstall,
            onOpenSettings = onOpenSettings,
            onDismiss = onDismiss,
        )
        // ─────────────────────────────────────────────────────────────────────
    }

}
