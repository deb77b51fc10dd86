/*
 * Waits for the dashboard, then show() records both the semantic texts and a pixel image of every
 * window. NATIVE graphics mode makes the views draw real pixels into the PNG, and the Config fixes
 * the screen at 360x640 dp at xhdpi, so each image is 720x1280 px. The update step runs only when
 * the system property is set, and it waits for the checking text to disappear rather than for a
 * fixed delay.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The program's start: Robolectric is the Android host. Launches MainActivity as the launcher does,
 * prints the texts on screen and writes target/screenshots/dashboard.png. With -DupdateUrl=ADDRESS
 * it also types that update address, saves it and writes target/screenshots/update.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Fails with a timeout if the start button has not appeared within 10 s.
        rule.waitUntil(10_000) { onScreen("Mulai Ujian") }
        show("dashboard")
        // Without the property the run ends here, after the first screenshot.
        val updateUrl = System.getProperty("updateUrl") ?: return
        // Scrolled to first, because at this screen size the button may lie below the visible
        // area.
        rule.onNodeWithText("Atur Alamat").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Alamat Pembaruan")).performTextReplacement(updateUrl)
        rule.onNodeWithText("Simpan & Periksa").performScrollTo().performClick()
        // Fails if the checking text is still shown after 15 s.
        rule.waitUntil(15_000) { !onScreen("Memeriksa pembaruan...") }
        show("update")
    }

    private fun onScreen(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun show(name: String) {
        rule.waitForIdle()
        // The unmerged tree lists texts inside merged nodes such as buttons one by one; a node can
        // hold several text entries, hence flatMap.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screen '$name': " + texts.joinToString(" | "))
        // The folder is relative to the working directory; a file from an earlier run is
        // overwritten.
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Dialogs are windows of their own that Robolectric does not position: centre each one.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            for (root in ReflectionHelpers.getField<List<View>>(global, "mViews")) {
                canvas.save()
                // E.g. a 600x400 px dialog root in the 720x1280 px decor is drawn at (60, 440).
                canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
                root.draw(canvas)
                canvas.restore()
            }
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }
}
