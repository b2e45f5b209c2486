/*
 * Receives status and error reports from the page. notify reads a JSON status and tells
 * MainActivity whether the page reported "ready". recordError adds raw text to the Crashlytics
 * log. Both do their work in a coroutine on the main dispatcher.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fr.obderia.sinimo.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class JsStatusInterface(val context: Activity, val webview: WebView) {

    @JavascriptInterface
    fun notify(status: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // Malformed status JSON sends nothing to the activity.
            val statusJson = try { JSONObject(status) } catch (e: JSONException) { return@launch }
            // Any other status, or a missing one, is reported as false.
            val webviewStatus = statusJson.optString("status")
            (context as? MainActivity)?.webViewNotify(webviewStatus == "ready")
        }
    }

    @JavascriptInterface
    fun recordError(error: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // Crashlytics keeps these log lines and sends them with the next crash report; no
            // report is sent by this call alone.
            FirebaseCrashlytics.getInstance().log(error)
        }
    }

}
