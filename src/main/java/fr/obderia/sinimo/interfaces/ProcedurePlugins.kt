/*
 * Lets the page's JavaScript open PasswordScanActivity through MainActivity's scanLauncher, and
 * offers a companion extension on NxResult that either refreshes the user or shows an error
 * dialog.
 */
package fr.obderia.sinimo.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import fr.obderia.nxapi.NxResult
import fr.obderia.sinimo.MainActivity
import fr.obderia.sinimo.PasswordScanActivity
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.UserManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import timber.log.Timber

class ProcedurePlugins(
    val context: Activity,
    val webview: WebView
) {

    @JavascriptInterface
    fun scanOTPSecret(json: String? = null) {
        // Runs on the main dispatcher; if the host is not a MainActivity or has no scanLauncher,
        // nothing is launched, and json is only logged.
        CoroutineScope(Dispatchers.Main).launch {
            Timber.d("ProcedurePlugin start scan $json")
            (context as? MainActivity)?.scanLauncher?.launch(Intent(context, PasswordScanActivity::class.java))
        }
    }

    companion object {
        /** Retour de la validation OTP de scanOTPSecret */
        fun NxResult<ResponseBody>?.handleOtpResult(
            context: Context
        ) {
            // A null result is treated as a failure.
            if (this?.isSuccessful == true) {
                UserManager.callUser(context.applicationContext)
            } else {
                // The message falls back from the server's error text to the HTTP code and error,
                // e.g. "500 Internal Server Error", then to the generic string when the result
                // itself is null.
                val msg = this?.nxErrorMessage
                    ?: this?.let { "${it.httpResponseCode} ${it.httpResponseError}" }
                    ?: context.getString(R.string.ProcedurePlugin_scanOTPSecret_errorServer)

                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.CodeScanner_title)
                    .setMessage(context.getString(R.string.ProcedurePlugin_scanOTPSecret_errorMessage_format, msg))
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .show()
            }
        }
    }
}
