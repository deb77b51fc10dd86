/*
 * Tests the exam screen end to end. The @Before step readies speech, puts a clip on the clipboard,
 * types the link and starts the exam, so each test begins inside a running exam. The tests then
 * reach into the screen through shadows: the WebView's clients and its "Android" script interface,
 * the clipboard, the toast queue and the spoken text. Violations are caused by lifecycle moves or
 * by focus loss. examWebView and pauseAndResume are internal, so DashboardTest uses them too.
 */
package com.example

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * Searches depth first from the decor view and returns the first SecureExamWebView found; the !!
 * throws if the screen holds none, e.g. before an exam has started.
 */
internal fun examWebView(activity: Activity): SecureExamWebView {
    fun find(view: View): SecureExamWebView? =
        view as? SecureExamWebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
    return find(activity.window.decorView)!!
}

/** onPause then onResume, as when the student leaves the app and comes back. */
internal fun ActivityScenario<*>.pauseAndResume() {
    // Moving from RESUMED down to STARTED calls only onPause, and the next step calls onResume, so
    // onStop never runs.
    moveToState(Lifecycle.State.STARTED)
    moveToState(Lifecycle.State.RESUMED)
}

/** J4 to J8: the exam screen, started from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class ExamScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val link = "https://ujian.example/form"
    private val warning = "Pelanggaran! Terdeteksi Percobaan Curang"
    private val clipboard get() = rule.activity.getSystemService(ClipboardManager::class.java)!!
    /**
     * A getter, so each read picks up the engine created last, which is the activity's own.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * Infix and binds tighter than !=, so this tests (flags and FLAG_SECURE) != 0.
     */
    private val isSecure get() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Before
    fun startExam() {
        // Speech is readied first so that later speech calls are recorded in the shadow.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // This clip is placed before the exam starts; examLocksTheDeviceDown expects it to be gone
        // once the exam is running.
        clipboard.setPrimaryClip(ClipData.newPlainText("catatan", "contekan"))
        rule.onNodeWithText("Link Ujian").performTextInput(link)
        rule.onNodeWithText("Mulai Ujian").performClick()
        rule.waitForIdle()
    }

    /**
     * The close button is taken to be the only clickable node without the gear text; onNode fails
     * if more than one node matches, so another clickable node on the exam screen breaks this
     * finder.
     */
    private fun closeButton() = rule.onNode(hasClickAction() and !hasText("\u2699"))

    @Test
    fun examLocksTheDeviceDown() {
        assertTrue(MainActivity.isExamActive)
        assertTrue(isSecure)
        assertNull(clipboard.primaryClip)

        // A clip set during the exam is expected to be cleared at once, with a toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("jawaban", "disalin"))
        assertNull(clipboard.primaryClip)
        assertEquals("Copy/Paste diblokir selama ujian!", ShadowToast.getTextOfLatestToast())

        // Back is dispatched on the UI thread; the toast is expected and the dashboard button must
        // stay absent.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("Navigasi tidak diizinkan!", ShadowToast.getTextOfLatestToast())
        // A Ctrl+C key-down; dispatchKeyEvent must return true, meaning the activity consumed it.
        val ctrlC = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON)
        assertTrue(rule.activity.dispatchKeyEvent(ctrlC))
        assertEquals("Copy/Paste tidak diizinkan saat ujian!", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Mulai Ujian").assertDoesNotExist()
    }

    @Test
    fun pageEventsBringTheCopyProtectionAndTheNameScript() {
        val webView = examWebView(rule.activity)
        val shadow = shadowOf(webView)
        // The clients are called directly: page start and progress changes are expected to inject
        // the style script, and page finish is expected to inject the script that calls back
        // sendStudentName.
        shadow.webViewClient.onPageStarted(webView, link, null)
        assertTrue(shadow.lastEvaluatedJavascript.contains("exambro-anticopy-style"))
        shadow.webViewClient.onPageFinished(webView, link)
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.Android.sendStudentName"))
        shadow.webChromeClient.onProgressChanged(webView, 20)
        assertTrue(shadow.lastEvaluatedJavascript.contains("exambro-anticopy-style"))
    }

    @Test
    fun nameFromThePageOrTheSettingsShowsAsWatermark() {
        // Calling sendStudentName on the registered interface stands in for the page's script; the
        // watermark is expected in upper case.
        val android = shadowOf(examWebView(rule.activity)).getJavascriptInterface("Android") as WebAppInterface
        android.sendStudentName("Budi Santoso")
        rule.onNodeWithText("BUDI SANTOSO").assertExists()

        // The gear opens the settings, where the name field is replaced and saved; the watermark
        // should follow, again in upper case.
        rule.onNodeWithText("\u2699").performClick()
        rule.onNode(hasSetTextAction() and hasText("Nama Siswa")).performTextReplacement("Siti Aminah")
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("SITI AMINAH").assertExists()
    }

    @Test
    fun leavingAsksFirstAndUndoesTheLockdown() {
        // Closing first speaks and asks; declining stops the speech and keeps the exam active.
        closeButton().performClick()
        assertEquals("Anda keluar dari ujian", tts.lastSpokenText)
        rule.onNodeWithText("Tidak, saya lanjut ujian").performClick()
        assertTrue(tts.isStopped)
        assertTrue(MainActivity.isExamActive)

        closeButton().performClick()
        // Confirming returns to the dashboard and clears both the static flag and FLAG_SECURE.
        rule.onNodeWithText("Ya, anak saya yang pakai").performClick()
        rule.onNodeWithText("Mulai Ujian").assertExists()
        assertFalse(MainActivity.isExamActive)
        assertFalse(isSecure)
    }

    @Test
    fun aViolationIsSpokenAndItsWarningCloses() {
        // One pause and resume counts as one violation; the spoken text should name the reason.
        rule.activityRule.scenario.pauseAndResume()
        rule.onNodeWithText(warning).assertExists()
        assertEquals(1, MainActivity.violationCount)
        assertTrue(tts.lastSpokenText.contains("Menekan Tombol Home"))
        // Advances the Compose clock by 6 s, after which the warning is expected to have closed by
        // itself.
        rule.mainClock.advanceTimeBy(6_000)
        rule.onNodeWithText(warning).assertDoesNotExist()
    }

    @Test
    fun theThirdViolationLocksTheExamForGood() {
        // Three focus losses are expected to lock the exam; the lock must outlast 10 s, and a
        // later pause and resume must not raise the count above 3.
        repeat(3) { rule.runOnUiThread { rule.activity.onWindowFocusChanged(false) } }
        rule.onNodeWithText("AKUN DIKUNCI").assertExists()
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("AKUN DIKUNCI").assertExists()
        rule.activityRule.scenario.pauseAndResume()
        assertEquals(3, MainActivity.violationCount)
    }
}
