/*
 * Calls injectAntiCopyProtection when a page starts, when visited history is updated and when a
 * page finishes, so one load gets it several times. After each finished page it also starts a
 * polling script that looks for a filled-in name answer in a Google Form and passes it to the
 * page's Android bridge object. The script and the injection work on the same WebView passed to
 * each callback.
 */
package com.example

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class ExamWebViewClient : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        injectAntiCopyProtection(view)
    }

    /**
     * Also runs on reloads (isReload true) and for any other history entry the WebView records,
     * not only on fresh page starts.
     */
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        injectAntiCopyProtection(view)
    }

    /**
     * Runs the injection first, then installs the name-reading script; polling every 1500 ms
     * catches a name that is typed or chosen after the page has already finished loading.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        injectAntiCopyProtection(view)

        // Script chirurgis untuk membaca nama yang sudah ditulis di dalam Google Form secara otomatis
        val script = """
            (function() {
                function extractName() {
                    // Scan Google Form items
                    var items = document.querySelectorAll('div[role="listitem"], div[data-params], div[role="list"] > div');
                    for (var i = 0; i < items.length; i++) {
                        var item = items[i];
                        var itemText = (item.innerText || "").toLowerCase();
                        if (itemText.indexOf('nama') !== -1 || itemText.indexOf('siswa') !== -1 || itemText.indexOf('peserta') !== -1) {
                            // Check text input
                            var input = item.querySelector('input[type="text"], input:not([type="hidden"]), textarea');
                            if (input && input.value && input.value.trim() !== "") {
                                window.Android.sendStudentName(input.value.trim());
                                return;
                            }
                            // Check checked radio
                            var radio = item.querySelector('div[role="radio"][aria-checked="true"]');
                            if (radio) {
                                var val = radio.getAttribute('data-value') || radio.innerText;
                                if (val && val.trim() !== "") {
                                    window.Android.sendStudentName(val.trim());
                                    return;
                                }
                            }
                            // Check dropdown selected option
                            var option = item.querySelector('div[role="option"][aria-selected="true"], div[role="listbox"] div[aria-selected="true"]');
                            if (option) {
                                var val = option.getAttribute('data-value') || option.innerText;
                                if (val && val.trim() !== "" && val.toLowerCase().indexOf('pilih') === -1) {
                                    window.Android.sendStudentName(val.trim());
                                    return;
                                }
                            }
                            // Check combobox text
                            var combobox = item.querySelector('div[role="combobox"]');
                            if (combobox) {
                                var val = combobox.innerText;
                                if (val && val.trim() !== "" && val.toLowerCase().indexOf('pilih') === -1) {
                                    window.Android.sendStudentName(val.trim());
                                    return;
                                }
                            }
                        }
                    }
                }
                setInterval(extractName, 1500);
            })();
        """.trimIndent()
        
        // Inside each item whose text contains nama, siswa or peserta, the script checks a
        // non-empty text input, then a checked radio, then a selected dropdown option, then
        // combobox text, skipping the last two when they contain pilih. The first match is trimmed
        // and sent, which ends that tick. Example: an input holding '  A1  ' sends 'A1' every 1.5
        // seconds while it stays filled. The evaluation result is ignored, and the script relies
        // on an object named Android being present on the page.
        view.evaluateJavascript(script, null)
    }
}
