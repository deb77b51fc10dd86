/*
 * Drives MainActivity's dashboard under Robolectric. Each test launches the activity through the
 * Compose rule, finds nodes by their visible text and changes device state through Robolectric
 * shadows. Network, battery, the two Global settings and installed packages are changed on the
 * shadows, and the tests expect the screen to show them only after pauseAndResume, so state must
 * be set before that call. An exam start is judged by the static MainActivity.isExamActive and by
 * the URL last loaded into the WebView that examWebView finds.
 */
package com.example

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** J1 to J3: start, device check and starting an exam from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Launches MainActivity before each test and provides rule.activity and the Compose finders.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, because rule.activity exists only once the rule has
     * launched the activity.
     */
    private val app get() = rule.activity.application

    /**
     * Registers this package id with the shadow package manager; the tests expect the dashboard to
     * list it by name and to refuse the exam while it is installed.
     */
    private fun installChatGpt() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.openai.chatgpt" })

    @Test
    fun startsToDashboardAndGreetsOnceSpeechIsReady() {
        rule.onNodeWithText("Pemeriksaan Perangkat").assertExists()
        // The speech engine Robolectric created last is taken to be the one the activity made.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing may be spoken before the engine reports ready; the greeting is expected only
        // after onInit gets SUCCESS.
        assertTrue(tts.spokenTextList.isEmpty())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Selamat datang"), tts.spokenTextList)
    }

    @Test
    fun showsDeviceStateAndReadsItAgainOnResume() {
        // These three texts are the expected readings of Robolectric's default device state,
        // before any shadow is changed.
        rule.onNodeWithText("Data Seluler").assertExists()
        rule.onNodeWithText("Aman").assertExists()
        rule.onNodeWithText("Tidak ada").assertExists()

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the current active network Wi-Fi-only capabilities, so the connection reading
        // should change to Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        installChatGpt()
        // The new values are expected on screen only after this, so the test depends on the
        // activity reading device state again when it resumes.
        rule.activityRule.scenario.pauseAndResume()

        rule.onNodeWithText("Wi-Fi").assertExists()
        rule.onNodeWithText("76%").assertExists()
        rule.onNodeWithText("Opsi Pengembang aktif, USB Debugging aktif").assertExists()
        rule.onNodeWithText("ChatGPT").assertExists()
    }

    @Test
    fun startsTheExamWithTheTrimmedLink() {
        // Spaces around the link check trimming: the loaded URL is expected without them.
        rule.onNodeWithText("Link Ujian").performTextInput("  https://ujian.example/form  ")
        rule.onNodeWithText("Mulai Ujian").performClick()
        // Lets the click's recomposition and the WebView load run before the static flag and the
        // shadow's last URL are read.
        rule.waitForIdle()
        assertTrue(MainActivity.isExamActive)
        assertEquals("https://ujian.example/form", shadowOf(examWebView(rule.activity)).lastLoadedUrl)
    }

    @Test
    fun refusesABlankLinkAndADeviceThatFailsTheCheck() {
        // With the field still empty, the click should show the enter-link message and start
        // nothing.
        rule.onNodeWithText("Mulai Ujian").performClick()
        rule.onNodeWithText("Masukkan link ujian terlebih dahulu.").assertExists()

        installChatGpt()
        // A null active network makes the check report no connection; both reasons are expected in
        // a single message, in this order and separated by a semicolon.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        rule.activityRule.scenario.pauseAndResume()
        rule.onNodeWithText("Link Ujian").performTextInput("https://ujian.example/form")
        rule.onNodeWithText("Mulai Ujian").performClick()
        rule.onNodeWithText(
            "Ujian tidak dapat dimulai: tidak ada koneksi internet; aplikasi terlarang terpasang (ChatGPT)."
        ).assertExists()
        assertFalse(MainActivity.isExamActive)
    }
}
