/*
 * The main scaffold's bars and the launched effects that MainActivityContent runs.
 */
package com.quaderia.wifisniffer.ui

import android.content.Intent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import com.quaderia.wifisniffer.update.UpdateManager

private val TAB_TITLES = listOf("Escaneo", "Bici", "Mapa", "Ajustes")
private val TAB_ICONS = listOf(Icons.Filled.Home, Icons.Filled.PlayArrow, Icons.Filled.Place, Icons.Filled.Settings)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun mainTopBarContent(currentTab: Int) {
    TopAppBar(title = { Text("WiFi Sniffer · ${TAB_TITLES.getOrElse(currentTab) { "" }}") })
}

@Composable
internal fun mainBottomBarContent(currentTab: Int, onTabSelected: (Int) -> Unit) {
    NavigationBar {
        TAB_TITLES.forEachIndexed { index, title ->
            NavigationBarItem(
                selected = currentTab == index,
                onClick = { onTabSelected(index) },
                icon = { Icon(TAB_ICONS[index], contentDescription = null) },
                label = { Text(title) },
            )
        }
    }
}

/** Shares every exported file through the FileProvider; the view model refreshes the counts itself. */
internal suspend fun scanEffect(viewModel: ScanViewModel, activity: MainActivity) {
    viewModel.shareEvents.collect { file ->
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/x-ndjson"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, file.name))
    }
}

/** Checks the server for a newer version once the screen starts. */
@Suppress("UNUSED_PARAMETER")
internal fun updateCheckEffect(viewModel: ScanViewModel, updateManager: UpdateManager) {
    updateManager.checkForUpdate()
}

/** With location granted, reads the visible networks; the activity keeps the permissions current. */
internal fun locationEffect(activity: MainActivity, viewModel: ScanViewModel) {
    if (activity.permissions.hasLocation) viewModel.sampleLiveNetworks()
}
