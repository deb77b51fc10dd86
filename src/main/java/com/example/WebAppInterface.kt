/*
 * Forwards a name sent by WebView JavaScript to a Kotlin callback supplied by the owner.
 */
package com.example

import android.webkit.JavascriptInterface

class WebAppInterface(private val onNameExtracted: (String) -> Unit) {
    @JavascriptInterface
    fun sendStudentName(name: String) {
        // WebView invokes this on its bridge thread, not the main thread.
        onNameExtracted(name)
    }
}
