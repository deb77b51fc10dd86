/*
 * Runs the exam screen and keeps exam-wide state in Compose-observable companion fields, so UI
 * code can read the flags while lifecycle and input callbacks update them. Leaving the app, losing
 * window focus, text-selection menus, clipboard key shortcuts and Back are intercepted only while
 * isExamActive is true. The first two go through triggerViolation, which counts the violation,
 * raises the volume, speaks a warning and shows the dialog. Speech uses one TextToSpeech engine
 * created in onCreate; requests made before its asynchronous initialization finishes are queued
 * and replayed once it succeeds.
 */
package com.example

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.ActionMode
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate and shut down in onDestroy; every use goes through a safe call, so a
     * failed constructor leaves speech silently off.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only in the success branch of the init callback. Until then, speak queues text instead
     * of calling the engine; if init fails, it stays false and text keeps being queued.
     */
    private var isTtsInitialized = false
    /**
     * Holds text and queue-mode pairs waiting for the engine. Both speak and the init callback
     * lock on the list itself, so the flush, clear and add steps never interleave with the replay
     * and clear.
     */
    private val pendingSpeechQueue = Collections.synchronizedList(mutableListOf<Pair<String, Int>>())

    companion object {
        // Static instance for Composable access
        var instance: MainActivity? = null

        // Backed by Compose snapshot state, so composables that read it recompose when it flips.
        // onPause, focus loss, action modes, key dispatch and triggerViolation all check it.
        var isExamActive by mutableStateOf(false)
        
        // Raised by one per counted violation; nothing in this class resets it or the lockout
        // flag.
        var violationCount by mutableStateOf(0)
        var hasCheatedLockout by mutableStateOf(false)
        var showWarningDialog by mutableStateOf(false)
        var lastViolationReason by mutableStateOf("")

        // Does nothing outside exam mode. It does not check hasCheatedLockout itself; onPause and
        // onWindowFocusChanged do, so through them counting stops once the lockout is set.
        fun triggerViolation(reason: String) {
            if (!isExamActive) return

            lastViolationReason = reason
            // Example: the first and second violations leave the lockout off and only warn; the
            // third makes the count 3 and sets hasCheatedLockout, which then stays true.
            violationCount++
            // The lockout text promises the lock after 3 violations.
            if (violationCount >= 3) hasCheatedLockout = true
            
            // Selalu paksa speaker volume naik maksimal
            instance?.forceMaxVolume()
            // Both calls are skipped when no activity is registered, but the reason and count
            // still change. Speech uses the default QUEUE_FLUSH, so a new warning cuts off one
            // that is still being spoken.
            instance?.speak("Peringatan! Pelanggaran terdeteksi: $lastViolationReason")
            
            showWarningDialog = true
        }
    }

    /**
     * Runs before every utterance and once after TTS init. Each call sets the music stream to its
     * maximum and asks for transient focus that lets other audio keep playing at a lower volume;
     * abandonAudioFocus releases it.
     */
    fun forceMaxVolume() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Paksa ke level maksimal mutlak
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // FLAG_PLAY_SOUND makes the system also play its volume-change sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND)
            
            // Berikan audio focus transient agar speaker benar-benar terfokus mengeluarkan suara
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A new request without a focus-change listener is built on each call, so nothing
                // is notified if another app takes focus back.
                val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .build()
                audioManager.requestAudioFocus(audioFocusRequest)
            } else {
                // Below API 26 only the stream-based overload exists; its null listener matches
                // the null passed to abandonAudioFocus.
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gives back the transient focus that forceMaxVolume requests, so other apps' audio comes
     * back. Requests without a listener are held under this AudioManager's id, so this one call
     * releases both the request object and the stream-based overload.
     */
    fun abandonAudioFocus() {
        try {
            @Suppress("DEPRECATION")
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers the static instance before any speech can be requested, then starts the engine.
     * The init callback arrives later, so the greeting below is normally queued here and played
     * from the callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        try {
            tts = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Each locale is tried in order until setLanguage reports neither missing data
                    // nor an unsupported language. Both the id and in codes for Indonesian are
                    // listed, then the device default and US English; if all fail, the engine
                    // keeps its own language.
                    val indonesianLocales = listOf(
                        Locale("id", "ID"),
                        Locale("id"),
                        Locale("in", "ID"),
                        Locale("in"),
                        Locale.getDefault(),
                        Locale.US
                    )
                    
                    for (loc in indonesianLocales) {
                        try {
                            val res = tts?.setLanguage(loc)
                            if (res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
                                break
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    
                    try {
                        val audioAttributes = AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                        tts?.setAudioAttributes(audioAttributes)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    
                    try {
                        tts?.setPitch(1.0f)
                        tts?.setSpeechRate(1.0f)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    
                    // Set before the replay, so any speak call made from here on goes straight to
                    // the engine.
                    isTtsInitialized = true
                    
                    forceMaxVolume()
                    
                    // Replays under the same lock speak uses. If nothing was queued, the greeting
                    // is added so it still plays once; items are spoken in the order they were
                    // queued, each with its own mode.
                    synchronized(pendingSpeechQueue) {
                        if (pendingSpeechQueue.isEmpty()) {
                            pendingSpeechQueue.add("Selamat datang" to TextToSpeech.QUEUE_FLUSH)
                        }
                        pendingSpeechQueue.forEach { (text, queueMode) ->
                            speakInternal(text, queueMode)
                        }
                        pendingSpeechQueue.clear()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Queued while the engine is still starting; because it uses QUEUE_FLUSH, it replaces
        // anything queued earlier.
        speak("Selamat datang")
        
        enableEdgeToEdge()
        setContent {
            ExambroAppMain()
        }
    }

    /**
     * Blank text is dropped. Before init, QUEUE_FLUSH empties the queue first. Example: speak(A),
     * speak(B, QUEUE_ADD), speak(C) leaves only C queued, while speak(A), speak(B, QUEUE_ADD)
     * leaves both, replayed in that order.
     */
    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_FLUSH) {
        if (text.isBlank()) return
        
        if (isTtsInitialized) {
            forceMaxVolume()
            speakInternal(text, queueMode)
        } else {
            synchronized(pendingSpeechQueue) {
                if (queueMode == TextToSpeech.QUEUE_FLUSH) {
                    pendingSpeechQueue.clear()
                }
                pendingSpeechQueue.add(text to queueMode)
            }
        }
    }

    /**
     * Shared by speak and the init replay. The stop on QUEUE_FLUSH drops anything the engine is
     * still saying before the new text starts. Per-utterance parameters route speech to the music
     * stream at full volume, the same stream forceMaxVolume raises.
     */
    private fun speakInternal(text: String, queueMode: Int) {
        try {
            forceMaxVolume()
            
            if (queueMode == TextToSpeech.QUEUE_FLUSH) {
                tts?.stop()
            }
            val params = Bundle().apply {
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            }
            tts?.speak(text, queueMode, params, "ExambroTTS_${System.currentTimeMillis()}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopSpeaking() {
        try {
            tts?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops and releases the engine and drops held audio focus. It clears the static instance only
     * if it still points here, so a newer instance created before this one is destroyed stays
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        abandonAudioFocus()
        if (instance == this) instance = null
    }

    override fun onPause() {
        super.onPause()
        // The lockout guard means that once the lockout is set, leaving the app is neither counted
        // nor spoken.
        if (isExamActive && !hasCheatedLockout) {
            triggerViolation("Menekan Tombol Home / Swipe Keluar Aplikasi / Membuka Recent Apps")
        }
    }

    /**
     * Reacts to any loss of window focus while the exam runs, with the same lockout guard as
     * onPause.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (isExamActive && !hasFocus) {
            if (!hasCheatedLockout) {
                triggerViolation("Membuka Menu Recent Apps / Aplikasi Mengambang (Floating App like ChatGPT / AI Bubble) / Menarik Status Bar")
            }
        }
    }

    /**
     * Clearing the menu and finishing the mode removes the selection toolbar's Copy, Paste and
     * other items for any action mode that reaches the activity while the exam runs.
     */
    override fun onActionModeStarted(mode: ActionMode?) {
        super.onActionModeStarted(mode)
        // Mencegah Copy/Paste di seleksi teks di semua layar aplikasi
        if (isExamActive) {
            mode?.menu?.clear()
            mode?.finish()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isExamActive) {
            // Covers the dedicated copy, paste and cut keys, plus Ctrl or Meta with C, V, X, A or
            // Insert, so Ctrl+A select-all is blocked too.
            val isClipboardShortcut = event.keyCode == KeyEvent.KEYCODE_COPY || 
                    event.keyCode == KeyEvent.KEYCODE_PASTE || 
                    event.keyCode == KeyEvent.KEYCODE_CUT ||
                    ((event.isCtrlPressed || event.isMetaPressed) && 
                            (event.keyCode == KeyEvent.KEYCODE_C || 
                             event.keyCode == KeyEvent.KEYCODE_V || 
                             event.keyCode == KeyEvent.KEYCODE_X || 
                             event.keyCode == KeyEvent.KEYCODE_A ||
                             event.keyCode == KeyEvent.KEYCODE_INSERT))

            if (isClipboardShortcut) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    Toast.makeText(this, "Copy/Paste tidak diizinkan saat ujian!", Toast.LENGTH_SHORT).show()
                }
                // Both down and up events are consumed, so views including the WebView never see
                // the shortcut. The toast appears only on down: once per press, plus once for each
                // auto-repeat.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back is consumed during the exam so it cannot leave the screen; other keys, and Back outside
     * the exam, take the normal path.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (isExamActive) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Toast.makeText(this, "Navigasi tidak diizinkan!", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
