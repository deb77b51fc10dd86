/*
 * Stores one update address in the private "app_update" preferences and compares the JSON found
 * there with the installed build. saveManifestUrl normalizes and writes the address that
 * getManifestUrl and isConfigured read back. checkAppUpdate returns NotConfigured for a blank
 * address before any network use. Otherwise it fetches on the IO dispatcher and maps success, HTTP
 * status, JSON errors and I/O errors each to one UpdateCheckOutcome.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps the update address (the version.json on the Cloudflare Pages host) in SharedPreferences
 * and compares the file found there with the running build's versionCode.
 */
class AppUpdateRepository {
    private fun preferences(context: Context) =
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    fun getManifestUrl(context: Context): String =
        preferences(context).getString("manifest_url", "") ?: ""

    fun isConfigured(context: Context): Boolean = getManifestUrl(context).isNotBlank()

    /**
     * A bare domain gets https:// and, like any address that names no file, /version.json. Blank
     * input clears the address.
     */
    fun saveManifestUrl(context: Context, rawUrl: String): String {
        val trimmed = rawUrl.trim()
        val withScheme = if (trimmed.isEmpty() || trimmed.contains("://")) trimmed else "https://$trimmed"
        // A last segment with a dot, such as version.json, is kept. A folder path has its trailing
        // slashes trimmed and /version.json appended. A bare host has no path segment, so it also
        // gets the suffix.
        val namesFile = Uri.parse(withScheme).lastPathSegment?.contains('.') == true
        val resolved = if (withScheme.isEmpty() || namesFile) withScheme else withScheme.trimEnd('/') + "/version.json"
        preferences(context).edit().putString("manifest_url", resolved).apply()
        return resolved
    }

    suspend fun checkAppUpdate(context: Context): UpdateCheckOutcome {
        val manifestUrl = getManifestUrl(context)
        if (manifestUrl.isBlank()) return UpdateCheckOutcome.NotConfigured
        val runningVersionCode = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        return withContext(Dispatchers.IO) {
            try {
                // A malformed saved address throws MalformedURLException, which is an IOException,
                // so it ends in the connection Failure below.
                val connection = URL(manifestUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                try {
                    val status = connection.responseCode
                    if (status !in 200..299) {
                        return@withContext UpdateCheckOutcome.Failure("Server pembaruan menjawab HTTP $status.")
                    }
                    // getInt and getString throw JSONException for a missing or mistyped key.
                    // releaseNotes uses optString and is empty when absent.
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    val info = RemoteVersionInfo(
                        versionCode = json.getInt("versionCode"),
                        versionName = json.getString("versionName"),
                        apkUrl = json.getString("apkUrl"),
                        releaseNotes = json.optString("releaseNotes")
                    )
                    // The JSON Int is compared with the running Long code, and only a strictly
                    // higher value counts as an update, so remote 12 against running 12 is
                    // UpToDate.
                    if (info.versionCode > runningVersionCode) {
                        UpdateCheckOutcome.UpdateAvailable(info)
                    } else {
                        UpdateCheckOutcome.UpToDate(info.versionName)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: JSONException) {
                UpdateCheckOutcome.Failure("File versi tidak valid: ${e.message}")
            } catch (e: IOException) {
                UpdateCheckOutcome.Failure("Gagal terhubung ke server pembaruan: ${e.message}")
            }
        }
    }
}
