/*
 * Builds the exam client's two screens and the device checks that gate the move between them.
 * SecureExamApp keeps one exam address: while it is null, DashboardScreen shows a snapshot from
 * readDeviceCheckSnapshot, a link field and an update card driven by AppUpdateViewModel, and
 * passes the trimmed link up only when no obstacle is found. A non-null address shows
 * ActiveExamScreen, which resets MainActivity's static exam fields, clears the clipboard, secures
 * and pins the window, loads the link in a WebView and slides a name watermark over it. Its
 * warning and lockout dialogs are picked from those static fields during composition.
 */
package com.example

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.delay

/**
 * A package counts as installed when getPackageInfo does not throw NameNotFoundException. On API
 * 30 and above, packages hidden by package-visibility rules also throw, so they are reported as
 * absent. The result keeps list order and is empty when none is found.
 */
internal fun getDetectedBlockedApps(context: Context): List<BlockedApp> {
    val packageManager = context.packageManager
    // Eight fixed pairs of display name and package. Matching is by package name only, so any app
    // installed under one of these packages counts. The list order is the order shown on the
    // dashboard and in the start error.
    val blacklist = listOf(
        BlockedApp("ChatGPT", "com.openai.chatgpt"),
        BlockedApp("Copilot", "com.microsoft.copilot"),
        BlockedApp("Perplexity", "ai.perplexity.app.android"),
        BlockedApp("Gemini", "com.google.android.apps.bard"),
        BlockedApp("Claude", "com.anthropic.claude"),
        BlockedApp("Brainly", "co.brainly"),
        BlockedApp("Quora", "com.quora.android"),
        BlockedApp("Meta AI", "com.meta.ai")
    )

    val found = mutableListOf<BlockedApp>()
    for (app in blacklist) {
        try {
            // Flags 0 asks for no extra data. The PackageInfo is discarded, and only whether the
            // call throws matters.
            packageManager.getPackageInfo(app.packageName, 0)
            found.add(app)
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }
    return found
}

/**
 * Reads the device once: the active network's transport, the battery level, developer options and
 * USB debugging from Settings.Global, and the blocked apps that are installed.
 */
internal fun readDeviceCheckSnapshot(context: Context): DeviceCheckSnapshot {
    // as? gives null for a missing or differently typed service instead of a cast exception. A
    // null manager leaves capabilities null, which leads to the no-connection label.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val capabilities = connectivityManager?.let { it.getNetworkCapabilities(it.activeNetwork) }
    // When a network reports several transports, the first match wins: Wi-Fi, then cellular, then
    // ethernet. A network with none of the three, such as one using only Bluetooth, gives null,
    // which the snapshot records as not connected.
    val transport = when {
        capabilities == null -> null
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Data Seluler"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> null
    }
    val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    val resolver = context.contentResolver
    // getInt with default 0 returns 0 for an absent setting, so only a stored 1 adds an entry. The
    // list holds none, one or both messages, with developer options first.
    val environmentViolations = buildList {
        if (Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            add("Opsi Pengembang aktif")
        }
        if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1) {
            add("USB Debugging aktif")
        }
    }
    // isConnected and connectionLabel both come from transport, so they always agree. A missing
    // battery service gives 0, which the dashboard shows as 0%.
    return DeviceCheckSnapshot(
        isConnected = transport != null,
        connectionLabel = transport ?: "Tidak ada koneksi",
        batteryPercent = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0,
        environmentViolations = environmentViolations,
        blockedApps = getDetectedBlockedApps(context)
    )
}

/**
 * Renders the title banner as a looping horizontal marquee inside a rounded, bordered gradient
 * card, with no inputs or state besides its animation.
 */
@Composable
fun RunningText3D() {
    // remember keeps one transition per composition of the banner, so leaving and re-entering
    // composition starts the slide again from 1.2.
    val infiniteTransition = rememberInfiniteTransition(label = "marquee")
    // Same sliding scheme as the watermark over a fixed 15 s. On a 360 dp inner width the text
    // moves 864 dp per cycle, about 57.6 dp per second, then restarts off the right edge.
    val offsetFraction by infiniteTransition.animateFloat(
        initialValue = 1.2f,
        targetValue = -1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(15000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "offset"
    )

    // Modifier order matters: the first padding sits outside the card, clip then background paint
    // the rounded gradient, the border draws over it, and the last padding insets the text. The
    // clip also cuts the sliding text off at the rounded edges.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF0F2615), Color(0xFF051009))
                )
            )
            .border(1.5.dp, Color(0xFF2E7D32), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // maxWidth is measured inside the padding, so the slide distance is based on the inner
        // width.
        val screenWidth = maxWidth
        // This box centres the sliding box, so fraction 0 puts the title in the middle, and the
        // offset moves it from there by a multiple of the inner width.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The three copies are drawn in order, each on top of the last. The dark copy at 3 dp
            // and the mid-green copy at 1.5 dp sit under the bright text and give it a raised
            // look. Keep the offsets and order together.
            Box(
                modifier = Modifier.offset(x = screenWidth * offsetFraction),
                contentAlignment = Alignment.TopStart
            ) {
                // All three copies share style and single-line settings, so they lay out to the
                // same size and differ only in their offsets.
                Text(
                    "★ CBT MTs Bunyu ★",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF050C06)
                    ),
                    modifier = Modifier.offset(x = 3.dp, y = 3.dp),
                    softWrap = false,
                    maxLines = 1
                )
                Text(
                    "★ CBT MTs Bunyu ★",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF1B5E20)
                    ),
                    modifier = Modifier.offset(x = 1.5.dp, y = 1.5.dp),
                    softWrap = false,
                    maxLines = 1
                )
                // Only this top copy has a blurred shadow. The lower copies are plain, so their
                // edges stay sharp under it.
                Text(
                    "★ CBT MTs Bunyu ★",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF39FF14),
                        shadow = Shadow(
                            color = Color(0xFFC2FFB3),
                            blurRadius = 6f
                        )
                    ),
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Top-level composable: applies the app theme and pads the surface by the system bars, so neither
 * the dashboard nor the exam WebView is drawn under them.
 */
@Composable
fun ExambroAppMain() {
    MyApplicationTheme {
        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            SecureExamApp()
        }
    }
}

@Composable
fun SecureExamApp() {
    // examUrl is plain remembered state, not saveable, so it is lost whenever this composition is
    // recreated, and the app then opens on the dashboard again.
    var examUrl by remember { mutableStateOf<String?>(null) }

    // A non-null examUrl shows the exam screen. onFinishExam sets it back to null, which removes
    // ActiveExamScreen and runs its onDispose cleanup.
    if (examUrl != null) {
        // The !! is needed because a delegated var cannot be smart-cast after the null check
        // above.
        ActiveExamScreen(url = examUrl!!, onFinishExam = { examUrl = null })
    } else {
        // The dashboard passes the link already trimmed, and only after its checks pass.
        DashboardScreen({ url -> examUrl = url })
    }
}

/**
 * Two-column status row. The value is right-aligned and coloured primary when ok and error
 * otherwise, and its 12 dp start padding keeps a long value off the label.
 */
@Composable
private fun DeviceCheckRow(label: String, value: String, ok: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = FontWeight.SemiBold)
        Text(
            text = value,
            color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            textAlign = TextAlign.End,
            modifier = Modifier.padding(start = 12.dp)
        )
    }
}

/**
 * content runs in the Column's scope, so each caller's children stack under the bold title with 6
 * dp gaps.
 */
@Composable
private fun DashboardCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
fun DashboardScreen(onStartExam: (String) -> Unit) {
    // context and lifecycleOwner come from composition locals, and the observer below captures
    // this context for its later reads.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The first read runs synchronously during composition, including eight package lookups. The
    // remember initializer runs only once, so later reads come only from the resume observer.
    var snapshot by remember { mutableStateOf(readDeviceCheckSnapshot(context)) }
    var examLink by remember { mutableStateOf("") }
    var startMessage by remember { mutableStateOf<String?>(null) }

    // Apps and settings can change while the app is in the background, so the device is read
    // again each time the dashboard comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // When the lifecycle is already resumed, adding the observer delivers ON_RESUME at once.
        // The snapshot is then read a second time right after the first, for example on returning
        // from an exam.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                snapshot = readDeviceCheckSnapshot(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block must end with a DisposableEffectResult, and this call builds
        // it from the same owner and observer just registered.
        ObserverDisposableEffect(lifecycleOwner, observer)
    }

    // viewModel() ties the update state to the nearest ViewModelStoreOwner, so it outlives this
    // composable, unlike the remembered values here.
    val updateViewModel: AppUpdateViewModel = viewModel()
    val updateState by updateViewModel.uiState.collectAsState()
    var showManifestUrlSetting by remember { mutableStateOf(false) }
    // The field starts from the saved address, read once. After a save it shows the normalized
    // value returned by saveManifestUrlAndCheck.
    var manifestUrl by remember { mutableStateOf(updateViewModel.getCurrentManifestUrl()) }
    // LaunchedEffect(Unit) runs on each entry into composition, so returning from an exam calls
    // triggerAutoCheckIfNeeded again. Whether it actually checks is up to the ViewModel.
    LaunchedEffect(Unit) {
        updateViewModel.triggerAutoCheckIfNeeded()
    }

    // verticalScroll comes before padding, so the 16 dp padding scrolls with the content instead
    // of framing it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The banner sits inside the scrolling column, so it scrolls away with the rest of the
        // dashboard.
        RunningText3D()

        DashboardCard("Pemeriksaan Perangkat") {
            DeviceCheckRow("Koneksi", snapshot.connectionLabel, snapshot.isConnected)
            // Battery is always passed ok = true, so it never shows the error colour. Only the
            // text changes for an out-of-range level.
            DeviceCheckRow(
                "Baterai",
                // BatteryManager answers Integer.MIN_VALUE where the level is not supported.
                if (snapshot.batteryPercent in 0..100) "${snapshot.batteryPercent}%" else "Tidak diketahui",
                true
            )
            // joinToString separates entries with ", ". An empty list gives the empty string,
            // which ifEmpty swaps for the all-clear text; the same empty list also sets ok.
            DeviceCheckRow(
                "Lingkungan",
                snapshot.environmentViolations.joinToString().ifEmpty { "Aman" },
                snapshot.environmentViolations.isEmpty()
            )
            DeviceCheckRow(
                "Aplikasi Terlarang",
                snapshot.blockedApps.joinToString { it.name }.ifEmpty { "Tidak ada" },
                snapshot.blockedApps.isEmpty()
            )
        }

        // Editing the link clears any earlier start error, so the message does not stay beside
        // text it no longer describes.
        OutlinedTextField(
            value = examLink,
            onValueChange = {
                examLink = it
                startMessage = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Link Ujian") },
            placeholder = { Text("https://...") },
            singleLine = true
        )
        // The decision uses the snapshot already held, from the first composition or the last
        // resume, not a fresh read.
        Button(
            onClick = {
                val link = examLink.trim()
                val obstacles = buildList {
                    // isConnected only means a Wi-Fi, cellular or ethernet transport was present
                    // when the snapshot was read.
                    if (!snapshot.isConnected) add("tidak ada koneksi internet")
                    if (snapshot.blockedApps.isNotEmpty()) {
                        add("aplikasi terlarang terpasang (" + snapshot.blockedApps.joinToString { it.name } + ")")
                    }
                    addAll(snapshot.environmentViolations)
                }
                startMessage = when {
                    link.isBlank() -> "Masukkan link ujian terlebih dahulu."
                    obstacles.isNotEmpty() -> "Ujian tidak dapat dimulai: " + obstacles.joinToString("; ") + "."
                    else -> null
                }
                if (startMessage == null) onStartExam(link)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Mulai Ujian", fontWeight = FontWeight.Bold)
        }
        // The error stays until the link is edited or Start is pressed again.
        startMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        DashboardCard("Pembaruan Aplikasi") {
            // The v prefix is added here, and currentVersionName itself comes from the ViewModel
            // state.
            Text("Versi terpasang: v${updateState.currentVersionName}")
            // statusMessage is used both here and as the body of the up-to-date dialog, and
            // isError only picks its colour.
            updateState.statusMessage?.let {
                Text(
                    it,
                    color = if (updateState.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while isChecking is set, so it cannot start a second
                // check while one runs, and its label switches to the checking text.
                Button(
                    onClick = { updateViewModel.checkAppUpdate() },
                    enabled = !updateState.isChecking
                ) {
                    Text(if (updateState.isChecking) "Memeriksa..." else "Cek Pembaruan")
                }
                // Toggles the address editor. manifestUrl is remembered outside the if, so typed
                // text survives hiding and showing it.
                OutlinedButton(onClick = { showManifestUrlSetting = !showManifestUrlSetting }) {
                    Text("Atur Alamat")
                }
            }
            if (showManifestUrlSetting) {
                OutlinedTextField(
                    value = manifestUrl,
                    onValueChange = { manifestUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Alamat Pembaruan") },
                    supportingText = { Text("Domain Cloudflare Pages atau alamat lengkap file version.json") },
                    singleLine = true
                )
                // Saving closes the editor and writes the returned address back into the field.
                Button(
                    onClick = {
                        manifestUrl = updateViewModel.saveManifestUrlAndCheck(manifestUrl)
                        showManifestUrlSetting = false
                    }
                ) {
                    Text("Simpan & Periksa")
                }
            }
        }
    }

    // Copied into a local val so the null check below smart-casts inside the dialog lambdas, which
    // a property read through updateState cannot do.
    val remoteInfo = updateState.remoteInfo
    // Both the flag and the info are required, so with the flag set but no info nothing is shown.
    if (updateState.showUpdateDialog && remoteInfo != null) {
        AlertDialog(
            onDismissRequest = { updateViewModel.dismissDialogs() },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (updateViewModel.openApkDownloadUrl(context, remoteInfo.apkUrl)) {
                            // The dialog closes only when the link opened. On false it stays up
                            // with a toast, so Download can be tried again or Later chosen.
                            updateViewModel.dismissDialogs()
                        } else {
                            Toast.makeText(context, "Tautan unduhan tidak dapat dibuka.", Toast.LENGTH_LONG).show()
                        }
                    }
                ) {
                    Text("Unduh", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { updateViewModel.dismissDialogs() }) { Text("Nanti") }
            },
            title = { Text("Versi Baru v${remoteInfo.versionName}", fontWeight = FontWeight.Bold) },
            text = { Text(remoteInfo.releaseNotes) }
        )
    }

    // The body reuses statusMessage, and orEmpty leaves it blank when there is none.
    if (updateState.showUpToDateDialog) {
        AlertDialog(
            onDismissRequest = { updateViewModel.dismissDialogs() },
            confirmButton = {
                TextButton(onClick = { updateViewModel.dismissDialogs() }) { Text("OK") }
            },
            title = { Text("Aplikasi Sudah Terbaru", fontWeight = FontWeight.Bold) },
            text = { Text(updateState.statusMessage.orEmpty()) }
        )
    }

    // The confirm button closes this dialog and opens the address editor on the update card in one
    // tap, while dismissing only closes it.
    if (updateState.showNotConfiguredDialog) {
        AlertDialog(
            onDismissRequest = { updateViewModel.dismissDialogs() },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateViewModel.dismissDialogs()
                        showManifestUrlSetting = true
                    }
                ) {
                    Text("Atur Sekarang", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { updateViewModel.dismissDialogs() }) { Text("Tutup") }
            },
            title = { Text("Alamat Pembaruan Belum Diatur", fontWeight = FontWeight.Bold) },
            text = { Text("Masukkan domain Cloudflare Pages tempat file version.json disimpan.") }
        )
    }
}

/**
 * Empties the clipboard only when its first item holds non-empty text. A missing service returns
 * at once, and any Exception from the service is caught and printed, so callers always continue.
 */
internal fun clearExamClipboard(context: Context) {
    try {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        var clipboardHasContent = false
        // Any failure while reading the clip counts as no content, so nothing is cleared.
        try {
            // On newer Android versions the platform may return null here for an app without input
            // focus, and a null clip reads as no content.
            val currentClip = clipboardManager.primaryClip
            if (currentClip != null && currentClip.itemCount > 0) {
                // Only the first item is checked. An item without text, such as a URI-only one,
                // counts as no content and is left in place.
                val textContent = currentClip.getItemAt(0).text
                if (!textContent.isNullOrEmpty()) {
                    clipboardHasContent = true
                }
            }
        } catch (e: Exception) {
        }

        // Clearing only when the first item has non-empty text is what ends the listener loop.
        // Clearing changes the primary clip and fires the listener again, but the emptied clip
        // then reads as having no content.
        if (clipboardHasContent) {
            // clearPrimaryClip exists from API 28. Older versions overwrite the clip with an empty
            // plain-text one instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboardManager.clearPrimaryClip()
            } else {
                // Both label and text are empty, so the replacement's first item reads as no
                // content on the next check.
                val emptyClip = ClipData.newPlainText("", "")
                clipboardManager.setPrimaryClip(emptyClip)
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, and the exam continues whether or not the clipboard was
        // emptied.
        e.printStackTrace()
    }
}

/**
 * evaluateJavascript runs the script in the main frame only, and the null callback drops its
 * result. Frames are reached through the 400 ms interval: same-origin ones through
 * contentDocument, while cross-origin ones give null, which applyAntiCopyToDoc ignores. The
 * interval also covers the top document and frames added after injection, and clears any
 * non-collapsed selection outside editable fields.
 */
internal fun injectAntiCopyProtection(webView: WebView) {
    // Listeners are registered with capture set to true, so they run before the page's own
    // handlers and stopPropagation keeps page code from seeing the event. Input, textarea and
    // contenteditable elements keep text selection so answers can still be typed. Paste and drop
    // into them are still stopped by the paste and beforeinput handlers.
    val antiCopyScript = """
        (function() {
            function applyAntiCopyToDoc(doc) {
                if (!doc) return;
                try {
                    if (!doc.getElementById('exambro-anticopy-style')) {
                        var style = doc.createElement('style');
                        style.id = 'exambro-anticopy-style';
                        style.innerHTML = 'html, body, *, *::before, *::after { -webkit-touch-callout: none !important; -webkit-user-select: none !important; user-select: none !important; } input, textarea, [contenteditable="true"] { -webkit-user-select: text !important; user-select: text !important; }';
                        var target = doc.head || doc.documentElement;
                        if (target) target.appendChild(style);
                    }
                    if (!doc.__exambroAntiCopyAttached) {
                        doc.__exambroAntiCopyAttached = true;
                        var blockEvent = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            return false;
                        };
                        doc.addEventListener('copy', blockEvent, true);
                        doc.addEventListener('cut', blockEvent, true);
                        doc.addEventListener('paste', blockEvent, true);
                        doc.addEventListener('contextmenu', blockEvent, true);
                        doc.addEventListener('dragstart', blockEvent, true);
                        doc.addEventListener('beforeinput', function(e) {
                            if (e.inputType === 'insertFromPaste' || e.inputType === 'insertFromDrop') {
                                e.preventDefault();
                                e.stopPropagation();
                                return false;
                            }
                        }, true);
                        doc.addEventListener('selectstart', function(e) {
                            var el = e.target;
                            var tag = el && el.tagName ? el.tagName.toUpperCase() : '';
                            var editable = el && el.isContentEditable;
                            if (tag !== 'INPUT' && tag !== 'TEXTAREA' && !editable) {
                                e.preventDefault();
                                e.stopPropagation();
                                return false;
                            }
                        }, true);
                        doc.addEventListener('selectionchange', function() {
                            var active = doc.activeElement;
                            var tag = active && active.tagName ? active.tagName.toUpperCase() : '';
                            if (tag !== 'INPUT' && tag !== 'TEXTAREA' && !(active && active.isContentEditable)) {
                                var win = doc.defaultView || window;
                                var sel = win && win.getSelection ? win.getSelection() : null;
                                if (sel && !sel.isCollapsed) {
                                    sel.removeAllRanges();
                                }
                            }
                        }, true);
                    }
                } catch (err) {}
            }
            applyAntiCopyToDoc(document);
            if (!window.__exambroSelectionGuard) {
                window.__exambroSelectionGuard = setInterval(function() {
                    applyAntiCopyToDoc(document);
                    var active = document.activeElement;
                    var tag = active && active.tagName ? active.tagName.toUpperCase() : '';
                    if (tag !== 'INPUT' && tag !== 'TEXTAREA' && !(active && active.isContentEditable)) {
                        var sel = window.getSelection();
                        if (sel && !sel.isCollapsed) {
                            sel.removeAllRanges();
                        }
                    }
                    var frames = document.querySelectorAll('iframe');
                    for (var i = 0; i < frames.length; i++) {
                        try {
                            applyAntiCopyToDoc(frames[i].contentDocument);
                        } catch (e) {}
                    }
                }, 400);
            }
        })();
    """.trimIndent()
    // The script runs after every page load, so each part guards against repeats. The style id
    // keeps one style tag, __exambroAntiCopyAttached keeps one set of listeners per document, and
    // window.__exambroSelectionGuard keeps one 400 ms interval per window. Drop a guard and every
    // navigation stacks more handlers or timers.
    webView.evaluateJavascript(antiCopyScript, null)
}

/**
 * Slides the upper-cased, bold italic name across the whole area, over whatever is behind it.
 * opacity scales the text colour, and at 40% the shadow, so the default 0.2 gives a shadow alpha
 * of 0.08.
 */
@Composable
fun WatermarkOverlay(
    studentName: String,
    opacity: Float = 0.2f,
    textSizeSp: Int = 22,
    speedSeconds: Int = 12
) {
    // Nothing is drawn, and no animation runs, until a non-blank name is set.
    if (studentName.isBlank()) return

    // The duration is speedSeconds * 1000 ms. The 8 s chip gives 8000 ms, so on a 360 dp width the
    // name covers 864 dp at 108 dp per second.
    val infiniteTransition = rememberInfiniteTransition(label = "watermark")
    // The fraction runs from 1.2 to -1.2 of the width, so the text starts off the right edge and
    // ends off the left. For example, with the default 12 s on a 360 dp width it travels from 432
    // dp to -432 dp, about 72 dp per second.
    val xOffsetFraction by infiniteTransition.animateFloat(
        initialValue = 1.2f,
        targetValue = -1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(speedSeconds * 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "xOffset"
    )

    // fillMaxSize makes maxWidth the width of the whole exam area, so the slide distance follows
    // the current width and changes on rotation.
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The default soft wrap applies here, so a name wider than the area wraps onto several
        // lines.
        Text(
            text = studentName.uppercase(),
            modifier = Modifier.offset(x = maxWidth * xOffsetFraction),
            color = Color(0xFF2E7D32).copy(alpha = opacity),
            fontSize = textSizeSp.sp,
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Italic,
            style = TextStyle(
                shadow = Shadow(
                    color = Color.Black.copy(alpha = opacity * 0.4f),
                    offset = Offset(1f, 1f),
                    blurRadius = 2f
                )
            )
        )
    }
}

/**
 * The annotation silences the lint warning for enabling JavaScript, which the injected script and
 * the page interface both need.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActiveExamScreen(url: String, onFinishExam: () -> Unit) {
    // Written both by the settings dialog and by the page through the Android interface, and
    // whichever writes last is shown.
    var studentName by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Null when the context is not an Activity itself, and the window flag and lock-task calls
    // below then do nothing through ?.
    val activity = context as? Activity
    // The chips compare floats with ==, which only works because opacity is only ever set to these
    // exact literals. 0.2f is the same value as the 0.20f chip, so the default shows as selected.
    var watermarkOpacity by remember { mutableFloatStateOf(0.2f) } // default 20%
    // The defaults 22 and 12 match the middle chips, so a middle choice is always shown selected.
    var watermarkTextSizeSp by remember { mutableIntStateOf(22) }
    var watermarkSpeedSeconds by remember { mutableIntStateOf(12) }

    // Both dialog flags are local to this screen, so leaving the exam also drops their open state.
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }

    // Runs once each time this screen enters composition. It resets the violation state, so every
    // exam starts at zero violations, with no lockout and no warning shown.
    LaunchedEffect(Unit) {
        // isExamActive is also read by this screen's clipboard listener, and the exit confirm sets
        // it back to false.
        MainActivity.isExamActive = true
        MainActivity.violationCount = 0
        MainActivity.hasCheatedLockout = false
        MainActivity.showWarningDialog = false

        // Kosongkan clipboard lokal saat ujian dimulai
        clearExamClipboard(context)

        try {
            // FLAG_SECURE blocks screenshots and hides the window content in the recents screen
            // while the exam runs.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (e: Exception) {
        }
        try {
            // startLockTask can throw when pinning is not allowed. The toast then stays hidden, and
            // the exam goes on unpinned.
            activity?.startLockTask()
            Toast.makeText(context, "Lock Task Mode dimulai. Beberapa fitur bawaan HP dinonaktifkan.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    // The listener clears any text that lands on the clipboard while MainActivity.isExamActive is
    // true and shows a toast. Everything set up on entry is undone by ClipboardDisposableEffect,
    // which runs when examUrl goes back to null.
    DisposableEffect(Unit) {
        // The manager is fetched once and captured by the listener, so every callback reads the
        // same instance.
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
            // The flag check makes the listener do nothing once isExamActive is false, such as
            // after the exit confirm. The same first-item text test as clearExamClipboard then
            // decides, so the toast shows only when there was text to clear, not for the change
            // the clearing itself causes.
            if (MainActivity.isExamActive) {
                try {
                    val clip = clipboardManager?.primaryClip
                    var hasContent = false
                    if (clip != null && clip.itemCount > 0) {
                        val text = clip.getItemAt(0).text
                        if (!text.isNullOrEmpty()) hasContent = true
                    }
                    if (hasContent) {
                        clearExamClipboard(context)
                        Toast.makeText(context, "Copy/Paste diblokir selama ujian!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                }
            }
        }
        // A failed registration is swallowed, and the clipboard cleared on entry still stands.
        if (clipboardManager != null) {
            try {
                clipboardManager.addPrimaryClipChangedListener(clipboardListener)
            } catch (e: Exception) {
            }
        }
        ClipboardDisposableEffect(activity, clipboardManager, clipboardListener, context)
    }

    // Back is always consumed here, so leaving the exam goes only through the close button and its
    // dialog.
    BackHandler(enabled = true) {
        Toast.makeText(context, "Navigasi tidak diizinkan!", Toast.LENGTH_SHORT).show()
    }

    // Dialog konfirmasi keluar ujian
    if (showExitDialog) {
        // Confirming clears isExamActive before onFinishExam, so the clipboard listener stops
        // acting before this screen leaves composition.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        MainActivity.isExamActive = false
                        MainActivity.instance?.speak("Anda keluar dari ujian")
                        showExitDialog = false
                        onFinishExam()
                    }
                ) {
                    // The styled Text forms the button face: a solid rounded background, large
                    // padding and 18 sp bold white text.
                    Text(
                        text = "Ya, anak saya yang pakai",
                        modifier = Modifier
                            .background(Color(0xFFF59E0B), shape = RoundedCornerShape(10.dp))
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        MainActivity.instance?.stopSpeaking()
                        showExitDialog = false
                    }
                ) {
                    Text(
                        text = "Tidak, saya lanjut ujian",
                        modifier = Modifier
                            .background(Color(0xFF10B981), shape = RoundedCornerShape(10.dp))
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                }
            },
            title = {
                Text("Keluar dari Ujian?", fontWeight = FontWeight.Bold)
            },
            text = {
                Text("Apakah Anda yakin ingin keluar dari ujian?")
            }
        )
    }

    // Dialog pengaturan watermark
    if (showSettingsDialog) {
        // Choices take effect at once because the chips and the name field write the live state.
        // Save and a tap outside both only close the dialog.
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showSettingsDialog = false }
                ) {
                    Text("Simpan", fontWeight = FontWeight.Bold)
                }
            },
            title = {
                Text("Pengaturan Watermark", fontWeight = FontWeight.Bold)
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The name field comes first, and the three chip rows below each hold one of
                    // three fixed values.
                    Text("Nama Siswa (Running Text):", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    // Typing updates the watermark immediately, and clearing the field makes
                    // WatermarkOverlay draw nothing.
                    OutlinedTextField(
                        value = studentName,
                        onValueChange = { studentName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nama Siswa") },
                        placeholder = { Text("Masukkan nama siswa") },
                        singleLine = true
                    )
                    HorizontalDivider(Modifier.padding(vertical = 12.dp))

                    Text("Transparansi Watermark Nama:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(
                            selected = watermarkOpacity == 0.12f,
                            onClick = { watermarkOpacity = 0.12f },
                            label = { Text("Rendah") }
                        )
                        FilterChip(
                            selected = watermarkOpacity == 0.20f,
                            onClick = { watermarkOpacity = 0.20f },
                            label = { Text("Sedang") }
                        )
                        FilterChip(
                            selected = watermarkOpacity == 0.35f,
                            onClick = { watermarkOpacity = 0.35f },
                            label = { Text("Tinggi") }
                        )
                    }
                    Spacer(Modifier.height(10.dp))

                    Text("Ukuran Teks Watermark:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Sizes are in sp and go straight to WatermarkOverlay's textSizeSp.
                        FilterChip(
                            selected = watermarkTextSizeSp == 18,
                            onClick = { watermarkTextSizeSp = 18 },
                            label = { Text("Kecil") }
                        )
                        FilterChip(
                            selected = watermarkTextSizeSp == 22,
                            onClick = { watermarkTextSizeSp = 22 },
                            label = { Text("Sedang") }
                        )
                        FilterChip(
                            selected = watermarkTextSizeSp == 28,
                            onClick = { watermarkTextSizeSp = 28 },
                            label = { Text("Besar") }
                        )
                    }
                    Spacer(Modifier.height(10.dp))

                    Text("Kecepatan Running Text:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // These are seconds per full pass, so a lower number is faster: 8 s is the
                        // fastest chip and 16 s the slowest.
                        FilterChip(
                            selected = watermarkSpeedSeconds == 16,
                            onClick = { watermarkSpeedSeconds = 16 },
                            label = { Text("Lambat") }
                        )
                        FilterChip(
                            selected = watermarkSpeedSeconds == 12,
                            onClick = { watermarkSpeedSeconds = 12 },
                            label = { Text("Sedang") }
                        )
                        FilterChip(
                            selected = watermarkSpeedSeconds == 8,
                            onClick = { watermarkSpeedSeconds = 8 },
                            label = { Text("Cepat") }
                        )
                    }
                }
            }
        )
    }

    // Dialog peringatan kecurangan
    if (MainActivity.showWarningDialog) {
        // The dialog has no buttons and ignores dismiss requests, so the student cannot close it.
        // Only a change to MainActivity.showWarningDialog removes it: the plain warning clears it
        // after 5 s on screen, counted again from each new violation; the lockout stays.
        // MainActivity.hasCheatedLockout picks the lockout text or the plain warning.
        if (!MainActivity.hasCheatedLockout) {
            // If a recomposition finds hasCheatedLockout set, this effect leaves composition and
            // its pending delay is cancelled, so it cannot hide the lockout.
            LaunchedEffect(MainActivity.violationCount) {
                delay(5000)
                MainActivity.showWarningDialog = false
            }
        }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = {
                if (MainActivity.hasCheatedLockout) {
                    // Title and body both switch on hasCheatedLockout read in the same
                    // composition, so lockout and warning content never mix in one dialog.
                    Text(
                        text = "AKUN DIKUNCI",
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFFC62828)
                    )
                } else {
                    Text(
                        text = "Pelanggaran! Terdeteksi Percobaan Curang",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFFD32F2F)
                    )
                }
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (MainActivity.hasCheatedLockout) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Anda ketahuan menyontek!",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFFD32F2F),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                        // The text states three times, but this screen compares violationCount to
                        // no limit and shows this branch from hasCheatedLockout alone.
                        Text(
                            text = "Akun ujian Anda telah dikunci secara permanen karena terdeteksi melakukan kecurangan 3 kali.",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Semua jawaban dan kegiatan ujian sekarang terkunci otomatis dan disimpan sebagaimana adanya. Anda harus segera menghubungi pengawas ruangan ujian Anda.",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFFD32F2F),
                            textAlign = TextAlign.Center
                        )
                    } else {
                        // The plain warning only asks the student to return to the exam page, and
                        // it goes away through the 5 s effect above.
                        Text(
                            text = "Mohon kembali ke halaman ujian.",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        )
    }

    // Children draw in order: page, then watermark, then the two controls on top. The watermark
    // has no pointer handling, so touches pass through it to the WebView.
    Box(modifier = Modifier.fillMaxSize()) {
        // factory runs once, so the page loads only when the view is created. update is empty, so
        // a later url value does not reload it.
        AndroidView(
            factory = { ctx ->
                SecureExamWebView(ctx).apply {
                    // JavaScript is needed for the injected script and the page interface, and DOM
                    // storage lets the exam page use localStorage and sessionStorage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.setSupportZoom(true)
                    // The page can set studentName through the "Android" interface, so the
                    // watermark can appear without the settings dialog being used.
                    addJavascriptInterface(
                        WebAppInterface { name -> studentName = name },
                        "Android"
                    )
                    // Each load replaces the document, so the clients inject the anti-copy script
                    // again at page start, on history changes, at finish and during loading.
                    webViewClient = ExamWebViewClient()
                    webChromeClient = ExamWebChromeClient()
                    // loadUrl runs after both clients are set, so the first page load already goes
                    // through ExamWebViewClient.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {}
        )

        // Drawn after the AndroidView so it sits over the page, and the settings dialog's state
        // feeds it directly.
        WatermarkOverlay(
            studentName = studentName,
            opacity = watermarkOpacity,
            textSizeSp = watermarkTextSizeSp,
            speedSeconds = watermarkSpeedSeconds
        )

        // A translucent pill in the top-left corner whose single glyph opens the watermark
        // settings dialog.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            tonalElevation = 4.dp,
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The 22 dp size shrinks the IconButton below its default so the pill stays small.
                IconButton(
                    onClick = { showSettingsDialog = true },
                    modifier = Modifier.size(22.dp)
                ) {
                    Text("\u2699", fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
        }

        // The spoken message starts when the dialog opens. The "continue" button stops it, and the
        // confirm button speaks it again.
        IconButton(
            onClick = { 
                MainActivity.instance?.speak("Anda keluar dari ujian")
                showExitDialog = true 
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .background(
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
                    CircleShape
                )
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = Color(0xFFD32F2F)
            )
        }
    }
}
