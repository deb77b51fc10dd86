/*
 * Immutable snapshot of the update screen: the installed version, check progress, the remote
 * result and its message, and flags for three dialogs.
 */
package com.example

data class AppUpdateUiState(
    val currentVersionCode: Int = 103,
    val currentVersionName: String = "1.0.3",
    val isChecking: Boolean = false,
    val hasUpdate: Boolean = false,
    val isUpToDate: Boolean = false,
    val remoteInfo: RemoteVersionInfo? = null,
    val statusMessage: String? = null,
    val isError: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val showUpToDateDialog: Boolean = false,
    val showNotConfiguredDialog: Boolean = false
)
