/*
 * Parses a JSON UI configuration sent by the page's JavaScript and passes it to the hosting
 * MainActivity's setUi on the main thread.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import fr.obderia.sinimo.MainActivity
import fr.obderia.sinimo.managers.data.UiConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/****
 * Js to Android interface
 */
class JsUiInterface(val context: Activity,
                    val webview: WebView) {

    @JavascriptInterface
    fun uiConfig(json : String) {
        // JavascriptInterface calls arrive on a background thread, so the work moves to the main
        // dispatcher first.
        CoroutineScope(Dispatchers.Main).launch {
            if (!TextUtils.isEmpty(json)) {
                Timber.d("DebugUi : $json")

                // Malformed JSON ends the coroutine without change, and a null result from Gson is
                // skipped below.
                val config = try { Gson().fromJson(json, UiConfig::class.java) } catch (e: JsonSyntaxException) { return@launch }
                if (context is MainActivity && config != null) {
                    context.setUi(config)
                }
            }
        }
    }
}
