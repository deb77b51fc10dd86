/*
 * Re-runs injectAntiCopyProtection on every progress update once loading reaches 20 percent, so
 * one load can inject it several times.
 */
package com.example

import android.webkit.WebChromeClient
import android.webkit.WebView

class ExamWebChromeClient : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (view != null && newProgress >= 20) {
            injectAntiCopyProtection(view)
        }
    }
}
