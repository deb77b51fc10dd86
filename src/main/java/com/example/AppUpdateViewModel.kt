/*
 * Runs app-update checks through AppUpdateRepository and publishes the results as a StateFlow of
 * AppUpdateUiState. checkAppUpdate marks the state as checking, then a viewModelScope coroutine
 * maps each UpdateCheckOutcome into new fields and dialog flags. Manual checks report messages and
 * dialogs, while automatic ones stay quiet unless an update exists. Dialog flags stay set until
 * dismissDialogs clears them. Both check entry points return early while MainActivity.isExamActive
 * is true.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppUpdateRepository()

    private val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    // Guard to prevent multiple startup triggers
    private var hasPerformedInitialAutoCheck = false

    /**
     * Perform automatic background check on app launch, once, if the update source is configured.
     */
    fun triggerAutoCheckIfNeeded() {
        if (hasPerformedInitialAutoCheck) return

        // Skip auto check while an exam is active
        if (MainActivity.isExamActive) {
            return
        }

        // The flag is set after the exam check but before the configuration check. A launch during
        // an exam leaves the auto check pending for a later call, whereas an unconfigured source
        // still uses up the single attempt.
        hasPerformedInitialAutoCheck = true

        if (repository.isConfigured(getApplication())) {
            checkAppUpdate(isManual = false)
        }
    }

    /**
     * Executes manual or auto update check.
     */
    fun checkAppUpdate(isManual: Boolean = true) {
        // isChecking doubles as a reentrancy guard: it is set synchronously below, before the
        // coroutine starts, so a second call made before the result arrives returns here, and each
        // outcome branch resets it.
        if (_uiState.value.isChecking) return
        
        // Prevent execution while an exam is active
        if (MainActivity.isExamActive) {
            return
        }

        // Automatic checks keep whatever message was already showing instead of announcing the
        // check, and isError is cleared for both kinds.
        _uiState.update {
            it.copy(
                isChecking = true,
                statusMessage = if (isManual) "Memeriksa pembaruan..." else it.statusMessage,
                isError = false
            )
        }

        viewModelScope.launch {
            val outcome = repository.checkAppUpdate(getApplication())
            // Reading currentState inside update, rather than the state captured at launch, keeps
            // any change made while the request ran to fields a branch does not set.
            _uiState.update { currentState ->
                when (outcome) {
                    is UpdateCheckOutcome.UpdateAvailable -> {
                        currentState.copy(
                            isChecking = false,
                            hasUpdate = true,
                            isUpToDate = false,
                            remoteInfo = outcome.info,
                            statusMessage = "Versi baru v${outcome.info.versionName} tersedia!",
                            isError = false,
                            // Show update dialog
                            showUpdateDialog = true,
                            showUpToDateDialog = false,
                            showNotConfiguredDialog = false
                        )
                    }
                    is UpdateCheckOutcome.UpToDate -> {
                        currentState.copy(
                            isChecking = false,
                            hasUpdate = false,
                            isUpToDate = true,
                            statusMessage = if (isManual) "Aplikasi sudah menggunakan versi paling baru (v1.0.3)." else null,
                            isError = false,
                            // Up-to-date dialog shown only if manual
                            showUpdateDialog = false,
                            showUpToDateDialog = isManual,
                            showNotConfiguredDialog = false
                        )
                    }
                    is UpdateCheckOutcome.NotConfigured -> {
                        // This branch leaves isUpToDate, remoteInfo and the update and up-to-date
                        // dialog flags as they were, and an automatic check clears the message and
                        // error flag.
                        currentState.copy(
                            isChecking = false,
                            hasUpdate = false,
                            statusMessage = if (isManual) "Domain Cloudflare Pages belum diatur." else null,
                            isError = isManual,
                            // NotConfigured Dialog shown only if manual
                            showNotConfiguredDialog = isManual
                        )
                    }
                    is UpdateCheckOutcome.Failure -> {
                        // A failed automatic check keeps the previous message but sets isError to
                        // false, and hasUpdate, remoteInfo and every dialog flag are kept from
                        // before.
                        currentState.copy(
                            isChecking = false,
                            statusMessage = if (isManual) outcome.message else currentState.statusMessage,
                            isError = isManual
                        )
                    }
                }
            }
        }
    }

    fun dismissDialogs() {
        _uiState.update {
            it.copy(
                showUpdateDialog = false,
                showUpToDateDialog = false,
                showNotConfiguredDialog = false
            )
        }
    }

    fun getCurrentManifestUrl(): String {
        return repository.getManifestUrl(getApplication())
    }

    /**
     * Returns whatever URL the repository resolved from the raw input. A blank result skips the
     * check, and a non-blank one starts a manual check that still does nothing if a check is
     * running or an exam is active.
     */
    fun saveManifestUrlAndCheck(rawUrl: String): String {
        val resolved = repository.saveManifestUrl(getApplication(), rawUrl)
        if (resolved.isNotBlank()) {
            checkAppUpdate(isManual = true)
        }
        return resolved
    }

    /**
     * Hands apkUrl to whichever app handles ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK allows the
     * start from a non-Activity context. Any exception, for example when no app can open the URI,
     * yields false.
     */
    fun openApkDownloadUrl(context: Context, apkUrl: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
