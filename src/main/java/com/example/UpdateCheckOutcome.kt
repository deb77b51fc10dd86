/*
 * Sealed result of an update check: not configured, update available, already up to date, or
 * failure with a message.
 */
package com.example

sealed class UpdateCheckOutcome {
    data object NotConfigured : UpdateCheckOutcome()
    data class UpdateAvailable(val info: RemoteVersionInfo) : UpdateCheckOutcome()
    data class UpToDate(val serverVersionName: String) : UpdateCheckOutcome()
    data class Failure(val message: String) : UpdateCheckOutcome()
}
