package com.example

import android.content.Context
import android.webkit.WebView

/**
 * The exam page's WebView; ActiveExamScreen sets its settings, clients and script interface.
 */
class SecureExamWebView(context: Context) : WebView(context)
