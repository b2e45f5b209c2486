/*
 * Bridges calls from JavaScript in a WebView to native file handling. Android runs
 * JavascriptInterface methods on a background thread, so each method does its work in a new
 * coroutine on the main dispatcher and returns nothing to the page. openFile chooses a PdfManager
 * call from the request's "type" and posts the resulting status text back to the page through
 * DeviceToWebview on the request's channel. scan, takePicture and ensureFileSynchronised pass the
 * request to MainActivity, and do nothing when the host activity is another class. saveFile copies
 * an existing cache file and records the copy with CacheFileManager.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import fr.obderia.sinimo.MainActivity
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.PdfManager
import fr.obderia.sinimo.managers.data.EnsureFileSync
import fr.obderia.sinimo.managers.getCopyPath
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class JsFilesInterface(val context: Activity, val webview: WebView) {

    private val TAG = "JsFilesInterface"

    @JavascriptInterface
    fun openFile(json: String) {
        // The launched job is not awaited, so the page learns the outcome only from the message
        // posted at the end.
        CoroutineScope(Dispatchers.Main).launch {
            // Malformed JSON is answered as a bad request.
            val jsonObject = try { JSONObject(json) } catch (e: JSONException) { JSONObject() }
            val type = jsonObject.optString("type")
            val value = jsonObject.optString("value")
            // With the default channel, a request that names no channel still gets a reply the
            // page can listen for.
            val channel = jsonObject.optString("channel", "files:openFile")
            val title = jsonObject.optString("title", "")
            val isSigned = jsonObject.optBoolean("isSigned", false)
            val actions = jsonObject.optJSONArray("actions")
            val signatories = jsonObject.optJSONArray("signatories")
            // Missing actions are passed on as an empty string.
            val actionsString = actions?.toString() ?: ""
            // This text stays when type or value is empty, for example {"type":"id"} with no
            // value, or when the JSON failed to parse and became an empty object.
            var result = "400 - Bad request"
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(value)) {
                when (type) {
                    "id" -> {
                        result = PdfManager.openPdfById(
                            context,
                            value,
                            actionsString,
                            channel,
                            title,
                            isSigned
                        )
                    }
                    "path" -> {
                        // The path variant takes one more argument before channel, which is given
                        // here as an empty string.
                        result = PdfManager.openPdfByPath(
                            context,
                            value,
                            actionsString,
                            "",
                            channel,
                            title,
                            isSigned
                        )
                    }
                    else -> {
                        // Any type other than "id" or "path" gets this reply.
                        result = "501 - Not implemented"
                    }
                }
            }
            // An empty result from PdfManager means no message is posted.
            if (!TextUtils.isEmpty(result)) {
                val msg = SinImoUtils.dataToMessage(false, result)
                DeviceToWebview.postMessage(context, webview, channel, msg)
            }
        }
    }

    @JavascriptInterface
    fun scan(json: String) {
        CoroutineScope(Dispatchers.Main).launch {
            (context as? MainActivity)?.jsAction(JsActions.SCAN, json)
        }
    }

    @JavascriptInterface
    fun takePicture(json: String) {
        CoroutineScope(Dispatchers.Main).launch {
            (context as? MainActivity)?.jsAction(JsActions.TAKE_PICTURE, json)
        }
    }

    @JavascriptInterface
    fun saveFile(json: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (json != null) {
                // Unlike openFile, malformed JSON here ends the call with no reply to the page.
                val jsonObject = try { JSONObject(json) } catch (e: JSONException) { return@launch }
                val cachePath = jsonObject.optString("path")
                if (cachePath != null) {
                    // Only existing files are copied and queued for upload
                    val cacheFile: File? = File(cachePath).takeIf { it.exists() }
                    if (cacheFile != null) {
                        // Because overwrite is false, copyTo throws if a file is already at the
                        // copy path, and nothing here catches that exception.
                        val fileCopy = cacheFile.copyTo(File(cacheFile.getCopyPath(context)), false)
                        // The copy, not the original cache file, is the one queued and recorded,
                        // and its name is passed in two positions.
                        CacheFileManager.addFileToUploadingList(
                            context,
                            fileCopy.name,
                            fileCopy.absolutePath,
                            fileCopy.name
                        )
                        val title = jsonObject.optString("title", "")
                        val channel = jsonObject.optString("channel", "")
                        CacheFileManager.saveCachePath(
                            fileCopy.name,
                            fileCopy.absolutePath,
                            true,
                            false,
                            title,
                            channel
                        )
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun ensureFileSynchronised(json: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (json != null) {
                val jsonMessage = try { JSONObject(json) } catch (e: JSONException) { return@launch }
                val type = jsonMessage.optString("type")
                val value = jsonMessage.optString("value")
                // Nothing happens unless both keys hold non-empty values, and this check shows the
                // getString calls below have keys to read.
                if (type.isNotEmpty() && value.isNotEmpty()) {
                    val ensureFileSync = EnsureFileSync(
                        jsonMessage.getString("type"),
                        jsonMessage.getString("value"),
                        jsonMessage.optString("channel", "")
                    )
                    (context as? MainActivity)?.ensureFileSync(ensureFileSync)
                }
            }
        }
    }
}
