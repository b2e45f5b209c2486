/*
 * Scans a QR code with the camera and returns the `secret` query parameter of its URI to the
 * calling activity. On create, the camera starts at once if permission is already granted;
 * otherwise the helper is asked to request it. The observer, registered between onStart and
 * onStop, starts the camera once a granted result arrives. Each non-empty detection is parsed; a
 * found secret ends the activity with a result, while a failure shows a throttled toast.
 */
package fr.obderia.sinimo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.common.Barcode
import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer
import fr.obderia.nxhelpers.utils.getDisplayPxSize
import fr.obderia.nxpermissions.PermissionResult
import fr.obderia.nxpermissions.PermissionUtils
import fr.obderia.sinimo.qrcode.startCamera
import fr.obderia.sinimo.utils.CameraHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class PasswordScanActivity : AppCompatActivity() {

    private val barcodeFormat = Barcode.FORMAT_QR_CODE

    private val cameraHelper by lazy { CameraHelper(this) }

    /**
     * Non-null while a throttle window is open; its completion handler sets it back to null.
     */
    var throttleJob: Job? = null

    /**
     * Reacts only to PERMISSION_GRANTED updates; other results leave the camera off.
     */
    private val cameraPermissionsObserver = object : Observer<PermissionResult> {
        override fun onUpdate(observable: Observable<PermissionResult>, oldValue: PermissionResult?, newValue: PermissionResult) {
            if (newValue.type == PermissionUtils.LType.PERMISSION_GRANTED) {
                handleCamera()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_scan)

        checkPermissionsIfNeeded()
    }

    override fun onStart() {
        super.onStart()
        cameraHelper.addObserver(cameraPermissionsObserver)
    }

    override fun onStop() {
        cameraHelper.removeObserver(cameraPermissionsObserver)
        super.onStop()
    }

    private fun handleCamera() {

        val screenPxSize = getDisplayPxSize()
        // The provider is a future, so the preview is bound in its listener on the main executor.
        val cameraProvider = ProcessCameraProvider.getInstance(this)

        cameraProvider.addListener({
            val scannerView: PreviewView = findViewById(R.id.scannerView)

            scannerView.startCamera(
                lifeCycle = this,
                cameraProvider = cameraProvider.get(),
                barcodeFormat = barcodeFormat,
                size = screenPxSize,
                onQrCodesDetected = { barcodes ->

                    if (barcodes.isNotEmpty()) {
                        // Every non-empty detection batch launches its own attempt, so several may
                        // run before finish takes effect.
                        lifecycleScope.launch(Dispatchers.Main) {
                            extractSecretFromUri(barcodes)?.let { sendResult(it) }
                        }
                    }
                },
                onQrCodeDetectionFailed = { Timber.e(it, "PasswordScanActivity scan error")
                    Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                }
            )
        }, ContextCompat.getMainExecutor(this))
    }

    internal fun extractSecretFromUri(barcodes: List<Barcode>): String? {

        return try {

            val uri =
                barcodes
                    .firstOrNull()
                    ?.let {
                        val cameraLink = it.displayValue ?: it.rawValue ?: ""
                        Uri.parse(cameraLink)
                    }

            uri
                ?.getQueryParameter("secret")
                ?: throw RuntimeException("Cannot be null")

        } catch (e: Exception) { throttleQrCodeError(); null }
    }

    private fun throttleQrCodeError() {
        throttle { Toast.makeText(this, "QrCode invalide.", Toast.LENGTH_LONG).show() }
    }

    // Runs the callback, then ignores further calls for 4 seconds.
    private fun throttle(callback: () -> Unit) {

        // Calls made while a job exists are dropped, not queued; after the 4000 ms delay ends, the
        // next call runs again.
        if(throttleJob == null) {
            throttleJob = CoroutineScope(Dispatchers.Main).launch { callback(); delay(4000) }
            throttleJob?.invokeOnCompletion { throttleJob = null }
        }
    }

    private fun checkPermissionsIfNeeded() {

        // Already granted means no request round trip, so the camera starts directly from
        // onCreate.
        if (cameraHelper.arePermissionGranted(this)) {
            handleCamera()
        } else {
            cameraHelper.checkPermission()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets the helper handle the permission result, which the observer watches for
        // a grant.
        cameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The secret travels under the extra key "code" with RESULT_OK, and the screen closes.
     */
    internal fun sendResult(secret: String) {
        val intent = Intent()
            .apply { putExtra("code", secret) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
