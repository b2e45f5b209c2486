/*
 * Binds a back-camera preview and QR analysis to a lifecycle, unbinds them, and reads or switches
 * the torch. startCamera runs QrCodeAnalyser on the shared single thread and returns the bound
 * Camera. The torch helpers then act on that Camera, and stopCamera unbinds all use cases from the
 * provider.
 */
package fr.obderia.sinimo.qrcode

import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.Executors

// One analysis thread, shared by every start of the scanner.
private val analyserExecutor by lazy { Executors.newSingleThreadExecutor() }

/**
 * Throws IllegalArgumentException when no back camera matches the selector or the use cases can't
 * be bound.
 */
@Throws(IllegalArgumentException::class)
fun PreviewView.startCamera(
    lifeCycle: LifecycleOwner,
    cameraProvider: ProcessCameraProvider,
    barcodeFormat:Int,
    size: Pair<Float, Float>,
    onQrCodesDetected: (barcodes: List<Barcode>) -> Unit,
    onQrCodeDetectionFailed: (exception: Exception) -> Unit
):Camera {
    // The float sizes are truncated, not rounded. E.g. (720.9, 1280.4) gives 720x1280.
    val targetResolution = Size(size.first.toInt(), size.second.toInt())

    val analyser = QrCodeAnalyser(barcodeFormat,onQrCodesDetected, onQrCodeDetectionFailed)
    val imageAnalysis = ImageAnalysis.Builder()
        .setImageQueueDepth(0)
        .setTargetResolution(targetResolution)
        .build()
        .also {
            it.setAnalyzer(analyserExecutor, analyser)
        }

    val preview = Preview.Builder()
        .setTargetResolution(targetResolution)
        .setTargetName("qr_code_scanner_preview")
        .build()

    val cameraSelector = CameraSelector.Builder()
        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
        .build()

    val camera = cameraProvider.bindToLifecycle(
        lifeCycle,
        cameraSelector,
        preview,
        imageAnalysis,
)
    // The surface is attached once the use cases are bound
    preview.setSurfaceProvider(surfaceProvider)
    return camera
}

/**
 * Unbinds every use case bound to this provider, not only the scanner's.
 */
fun stopCamera(cameraProvider: ProcessCameraProvider) = cameraProvider.unbindAll()

fun Camera.hasTorch():Boolean = cameraInfo.hasFlashUnit()

fun Camera.changeTorchState(enable:Boolean) {
    if(hasTorch()) cameraControl.enableTorch(enable)
}

fun Camera.torchState(): LiveData<Int> = cameraInfo.torchState

/**
 * Returns the LiveData's current value, which is null until a torch state has been posted.
 */
fun Camera.immediateTorchState()= cameraInfo.torchState.value
