/*
 * Exposes toast and dialog methods to page JavaScript through @JavascriptInterface. Each call
 * parses a JSON string and moves to the main thread with a coroutine, because bridge calls arrive
 * off the UI thread. Only one toast and one dialog are tracked at a time, and each new call
 * cancels the previous one first. Dialog buttons report taps back to the page through
 * DeviceToWebview, on the channel named in the button's JSON.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import fr.obderia.sinimo.utils.SinImoUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class JsAlertInterface(val context: Activity, val webview: WebView) {
    private val TAG = "JsAlertInterface"
    /**
     * Holds the last toast shown, so the next call can cancel it.
     */
    private var toast : Toast? = null
    /**
     * Holds the last dialog created; a new dialog call cancels it if it is still showing.
     */
    private var dialog : AlertDialog? = null
    @JavascriptInterface
    fun toast(json: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Log.d(TAG, "show toast $json")
            // Malformed JSON is ignored.
            val params = try { JSONObject(json) } catch (e: JSONException) { return@launch }

            // The previous toast is replaced; text toasts have no view to check on recent Android.
            toast?.cancel()

            val message = params.optString("message")
            val length = params.optString("length", "short")

            // An empty or missing message shows nothing, though the previous toast has already
            // been cancelled.
            if (!TextUtils.isEmpty(message)) {
                // Only the exact value "short" gives LENGTH_SHORT; any other string, for example
                // "long" or "medium", gives LENGTH_LONG.
                val duration = if (length == "short") Toast.LENGTH_SHORT else Toast.LENGTH_LONG;
                toast = Toast.makeText(context, message, duration);
                toast?.show();
            }
        }
    }

    @JavascriptInterface
    fun dialog(json: String) {
        CoroutineScope(Dispatchers.Main).launch {
            if (dialog != null) {
                if (dialog?.isShowing == true) {
                    dialog?.cancel();
                }
            }

            // Malformed JSON stops here, after the previous dialog has already been cancelled.
            val params = try { JSONObject(json) } catch (e: JSONException) { return@launch }
            val alertDialogBuilder = AlertDialog.Builder(context);

            val title = params.optString("title", "")
            val message = params.optString("message", "")

            if (!TextUtils.isEmpty(title)) {
                alertDialogBuilder.setTitle(title);
            }

            if (!TextUtils.isEmpty(message)) {
                alertDialogBuilder.setMessage(message);
            }

            // At most three entries are used, as the positive, negative and neutral buttons in
            // that order; further entries are ignored.
            val buttons = params.optJSONArray("buttons");
            if (buttons != null) {
                val buttonCount = buttons.length();
                if (buttonCount > 0) {
                    val button1 = buttons.getJSONObject(0);
                    val button1Title = button1.optString("title");
                    // The channel is read when the button is tapped. A tap posts success with
                    // empty data, and an empty channel posts nothing.
                    alertDialogBuilder.setPositiveButton(button1Title) { _, _ ->
                        val button1Channel = button1.optString("channel");
                        if (!TextUtils.isEmpty(button1Channel)) {
                            postMessage(button1Channel, true, "");
                        }
                    }
                }
                if (buttonCount > 1) {
                    val button2 = buttons.getJSONObject(1);
                    val button2Title = button2.optString("title");
                    alertDialogBuilder.setNegativeButton(button2Title) { _, _ ->
                        val button2Channel = button2.optString("channel");
                        if (!TextUtils.isEmpty(button2Channel)) {
                            postMessage(button2Channel, true, "");
                        }
                    }
                }
                if (buttonCount > 2) {
                    val button3 = buttons.getJSONObject(2);
                    val button3Title = button3.optString("title");
                    alertDialogBuilder.setNeutralButton(button3Title) { _, _ ->
                        val button3Channel = button3.optString("channel");
                        if (!TextUtils.isEmpty(button3Channel)) {
                            postMessage(button3Channel, true, "");
                        }
                    }
                }
            } else {
                // With no buttons array, a single Ok button only closes the dialog; an empty array
                // gives a dialog with no buttons.
                alertDialogBuilder.setPositiveButton("Ok") { dialog, _ ->
                    dialog.dismiss()
                }
            }
            // Stored in the field so the next dialog call can cancel it.
            dialog = alertDialogBuilder.create();
            dialog?.show();
        }
    }
    /**
     * Wraps the data with SinImoUtils.dataToMessage and forwards it. A null or empty action sends
     * nothing, which is why the !! below cannot fail.
     */
    private fun postMessage(action: String?, success: Boolean, data: String?) {
        if (!TextUtils.isEmpty(action)) {
            val message = SinImoUtils.dataToMessage(success, data)
            DeviceToWebview.postMessage(context, webview, action!!, message)
        }
    }
}
