/*
 * The states UpdateManager moves through while checking for, downloading and installing a new
 * version.
 */
package com.quaderia.wifisniffer.update

import java.io.File

sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data class Error(val message: String) : UpdateState()
    data class UpdateAvailable(val info: AppVersionInfo) : UpdateState()
    data class UpToDate(val versionCode: Int, val versionName: String) : UpdateState()
    data class Downloading(val percent: Int, val downloadedBytes: Long, val totalBytes: Long) : UpdateState()
    data class ReadyToInstall(val file: File, val info: AppVersionInfo) : UpdateState()
}
