/*
 * Sends messages to page JavaScript by loading a script URL in the WebView on the UI thread; the
 * generic overload wraps its data first.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.webkit.WebView

import fr.obderia.sinimo.utils.SinImoUtils

import timber.log.Timber

object DeviceToWebview {
    fun postMessage(context: Activity, webview: WebView, channel: String, data: String?) {
        // Null or empty data is sent as "{}" instead.
        var content = if (data.isNullOrEmpty()) null else data
        if (content == null) content = "{}"
        Timber.d("DeviceToWebview content $content")
        context.runOnUiThread {
            // Backticks in the channel are escaped for its template literal, but the content goes
            // into the script unquoted.
            webview.loadUrl("javascript:nx.webview.messages.postMessage(`"+channel.replace("`", "\\`")+"`, $content)")
        }
    }

    fun <T> postMessage(context: Activity, webview: WebView, channel: String, data: T) =
        postMessage(
            context,
            webview,
            channel,
            SinImoUtils.dataToMessage(true, data)
        )
}
