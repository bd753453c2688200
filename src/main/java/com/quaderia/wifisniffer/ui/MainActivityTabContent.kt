/*
 * Shows one of four screens inside the main scaffold, chosen by the tab index held in currentTab.
 * The data class keeps the activity, the view model, the update manager and the observed states,
 * and invoke reads them during composition. Screen callbacks forward to the view model, the
 * activity or the update manager. Remembering these callbacks keeps the same lambda instances
 * across recompositions. The scan screen switches tabs by writing a new index into currentTab,
 * which recomposes this content.
 */
package com.quaderia.wifisniffer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quaderia.wifisniffer.bike.BikeStats
import com.quaderia.wifisniffer.update.AppVersionInfo
import com.quaderia.wifisniffer.update.PushStatus
import com.quaderia.wifisniffer.update.UpdateManager
import com.quaderia.wifisniffer.update.UpdateState
import java.io.File

// Content of the main scaffold: shows the screen for the selected tab.
private data class MainActivityTabContent(
    private val activity: MainActivity,
    private val model: ScanViewModel,
    private val manager: UpdateManager,
    private val currentTab: MutableIntState,
    private val scanState: State<ScanUiState>,
    private val bikeStats: State<BikeStats>,
    private val updateState: State<UpdateState>,
    private val pushStatus: State<PushStatus>,
) {
    /**
     * Called with the scaffold's inner padding. Reading currentTab.intValue and each State's value
     * here subscribes this composable, so a tab change or a new scan, bike, update or push state
     * recomposes it.
     */
    @Composable
    fun invoke(padding: PaddingValues) {
        // Applies the scaffold padding to the Box so every screen is inset by the same amount, and
        // the screen is placed at the top start.
        Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            // Only indices 0 to 3 have a branch; any other value matches nothing and leaves the
            // Box empty.
            when (currentTab.intValue) {
                // Callbacks remembered with model as the key keep the same method reference while
                // the view model is unchanged. The navigation lambdas write 1, 2 or 3 into
                // currentTab to open the bike, map or settings tab.
                0 -> ScanScreen(
                    state = scanState.value,
                    permissions = activity.permissions,
                    onStartScan = remember(model) { model::startCollection },
                    onStopScan = remember(model) { model::stopCollection },
                    onSync = remember(model) { model::syncNow },
                    onExport = remember(model) { model::exportPending },
                    onUpdateSetting = remember(model) { model::saveSettings },
                    onRequestPermissions = remember(activity) { { activity.requestCorePermissions() } },
                    onOpenSettings = remember { { currentTab.intValue = 3 } },
                    onOpenBike = remember { { currentTab.intValue = 1 } },
                    onOpenMap = remember { { currentTab.intValue = 2 } },
                    onOpenPermissions = remember { { currentTab.intValue = 3 } },
                )
                // Receives both bike statistics and the full scan state; its map and settings
                // callbacks switch tabs like the scan screen's.
                1 -> BikeScreen(
                    bikeStats = bikeStats.value,
                    state = scanState.value,
                    permissions = activity.permissions,
                    onStartBike = remember(model) { model::startBikeTrip },
                    onStopBike = remember(model) { model::pauseBikeTrip },
                    onResumeBike = remember(model) { model::resumeBikeTrip },
                    onSetOdometer = remember(model) { model::setOdometer },
                    onUpdateSetting = remember(model) { model::saveSettings },
                    onResetStats = remember(model) { model::resetBikeTrip },
                    onStartListening = remember(model) { model::startBikeGpsListening },
                    onStopListening = remember(model) { model::stopBikeGpsListening },
                    onRequestPermissions = remember(activity) { { activity.requestCorePermissions() } },
                    onOpenMap = remember { { currentTab.intValue = 2 } },
                    onOpenSettings = remember { { currentTab.intValue = 3 } },
                )
                // orEmpty means MapScreen never receives null; a missing server URL is passed as
                // an empty string.
                2 -> MapScreen(backendUrl = scanState.value.settings.serverUrl.orEmpty())
                // Permission and system-settings actions go to the activity, and update actions go
                // to the update manager. The download and install lambdas forward their
                // AppVersionInfo or File argument unchanged.
                3 -> SettingsScreen(
                    state = scanState.value,
                    permissions = activity.permissions,
                    onUpdateSetting = remember(model) { model::saveSettings },
                    onRequestCore = remember(activity) { { activity.requestCorePermissions() } },
                    onRequestBackground = remember(activity) { { activity.requestBackgroundLocation() } },
                    onRequestBattery = remember(activity) { { activity.requestIgnoreBatteryOptimizations() } },
                    onOpenAppSettings = remember(activity) { { activity.openAppSettings() } },
                    onOpenDeveloperSettings = remember(activity) { { activity.openDeveloperSettings() } },
                    onOpenLocationSettings = remember(activity) { { activity.openLocationSettings() } },
                    updateState = updateState.value,
                    pushStatus = pushStatus.value,
                    onCheckForUpdates = remember(manager) { { manager.checkForUpdate(true) } },
                    onDownloadUpdate = remember(manager) { { info: AppVersionInfo -> manager.downloadUpdate(info) } },
                    onInstallUpdate = remember(manager) { { file: File -> manager.triggerInstall(file) } },
                    onOpenInstallPermission = remember(manager) { { manager.openInstallPermissionSettings() } },
                )
            }
        }
    }
}

/** Creates the tab content for the current values and calls it with the scaffold's padding. */
@Composable
internal fun mainBodyContent(
    activity: MainActivity,
    viewModel: ScanViewModel,
    updateManager: UpdateManager,
    currentTab: MutableIntState,
    state: ScanUiState,
    bikeStats: BikeStats,
    updateState: UpdateState,
    pushStatus: PushStatus,
    paddingValues: PaddingValues,
) {
    MainActivityTabContent(
        activity, viewModel, updateManager, currentTab,
        rememberUpdatedState(state), rememberUpdatedState(bikeStats),
        rememberUpdatedState(updateState), rememberUpdatedState(pushStatus),
    ).invoke(paddingValues)
}
