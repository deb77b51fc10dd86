/*
 * Serves version files from the JDK's HttpServer bound to port 0, so the OS picks a free port,
 * which address() reads back. createEmptyComposeRule launches nothing, so each test calls launch()
 * itself after its own setup; a stored address is therefore in place before the dashboard first
 * shows. saveAddress drives the address dialog, and waitForText polls for up to 5 s with substring
 * matching. Contexts must be registered before server.start(), and @After closes the activity
 * before stopping the server.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

/** J9: the update check against version files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The application context, used for saving the address and for reading the started-activity
     * queue.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Backlog 0 leaves the queue length to the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Every request under path gets 200 with the fixed body; the length is counted in bytes, not
     * characters. Paths without a context, like /missing.json, get the server's own 404.
     */
    private fun serve(path: String, body: String) = server.createContext(path) { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun address(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun startServer() {
        // The flag is static, so a value left by another test in the same process is reset.
        MainActivity.isExamActive = false
        // lifecycle keeps the first Application in a static factory; each test has a new one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // The tests expect versionCode 104 to be offered as newer and 103 to count as current;
        // bad.json is cut off mid-object to produce an invalid file.
        serve("/new.json", """{"versionCode": 104, "versionName": "1.0.4", "apkUrl": "${address("/app.apk")}", "releaseNotes": "Perbaikan"}""")
        serve("/same.json", """{"versionCode": 103, "versionName": "1.0.3", "apkUrl": "", "releaseNotes": ""}""")
        serve("/bad.json", """{"versionCode": """)
        server.start()
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop(0)
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun saveAddress(path: String) {
        rule.onNodeWithText("Atur Alamat").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Alamat Pembaruan")).performTextReplacement(address(path))
        rule.onNodeWithText("Simpan & Periksa").performScrollTo().performClick()
    }

    @Test
    fun aNewerVersionIsOfferedAndItsApkOpened() {
        launch()
        saveAddress("/new.json")
        waitForText("Versi Baru v1.0.4")
        rule.onNodeWithText("Unduh").performClick()
        // Pops the most recent intent started through the application; the download is expected as
        // ACTION_VIEW on the served APK address.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(address("/app.apk"), intent.dataString)
    }

    @Test
    fun theRunningVersionIsUpToDate() {
        launch()
        saveAddress("/same.json")
        waitForText("Aplikasi Sudah Terbaru")
    }

    @Test
    fun aCheckWithoutAddressLeadsToTheAddressSetting() {
        launch()
        rule.onNodeWithText("Cek Pembaruan").performScrollTo().performClick()
        waitForText("Alamat Pembaruan Belum Diatur")
        rule.onNodeWithText("Atur Sekarang").performClick()
        rule.onNode(hasSetTextAction() and hasText("Alamat Pembaruan")).assertExists()
    }

    @Test
    fun anHttpErrorOrBrokenFileIsReported() {
        launch()
        // The same activity is reused: the second save replaces the first address, and each
        // failure is expected to show its own message.
        saveAddress("/missing.json")
        waitForText("HTTP 404")
        saveAddress("/bad.json")
        waitForText("File versi tidak valid")
    }

    @Test
    fun aStoredAddressIsCheckedWhenTheDashboardShows() {
        // Stored before launch, so the dashboard should run the check without any click.
        AppUpdateRepository().saveManifestUrl(app, address("/new.json"))
        launch()
        waitForText("Versi Baru v1.0.4")
    }

    @Test
    fun aBareDomainBecomesItsVersionFile() {
        val repository = AppUpdateRepository()
        assertEquals("https://ujian.pages.dev/version.json", repository.saveManifestUrl(app, " ujian.pages.dev "))
        assertEquals("https://ujian.pages.dev/update.json", repository.saveManifestUrl(app, "https://ujian.pages.dev/update.json"))
        assertEquals("", repository.saveManifestUrl(app, "  "))
        assertEquals("", repository.getManifestUrl(app))
    }
}
