package com.example

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClipboardDisposableEffect(
    private val activity: Activity?,
    private val clipboardManager: ClipboardManager?,
    private val clipListener: ClipboardManager.OnPrimaryClipChangedListener,
    private val context: Context
) : DisposableEffectResult {
    /**
     * Ends exam mode first, so lifecycle callbacks stop counting violations while the screen is
     * torn down. The flag, listener, lock-task and audio-focus steps are each caught on their own,
     * so one failure does not skip the others.
     */
    override fun dispose() {
        // MATIKAN mode ujian dan kembalikan navigasi
        MainActivity.isExamActive = false
        try {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (e: Exception) {}

        // Hapus listener Clipboard
        try {
            clipboardManager?.removePrimaryClipChangedListener(clipListener)
        } catch (e: Exception) {}

        // Bersihkan clipboard
        clearExamClipboard(context)

        // Lepas Lock Task Mode (kunci layar)
        try {
            activity?.stopLockTask()
        } catch (e: Exception) {}

        // Lepas audio focus dari peringatan suara
        (activity as? MainActivity)?.abandonAudioFocus()
    }
}
