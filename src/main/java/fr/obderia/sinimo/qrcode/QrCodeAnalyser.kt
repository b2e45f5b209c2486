/*
 * Feeds camera frames to an ML Kit barcode scanner limited to the given formats, and reports each
 * frame's result through one of two callbacks. CameraX calls analyze for each frame. The scan runs
 * asynchronously, so the frame is closed only inside the success or failure listener, after its
 * callback has run.
 */
package fr.obderia.sinimo.qrcode

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyser(
    private val barcodeFormat:Int,
    private val onQrCodesDetected :(barcodes :List<Barcode>) -> Unit,
    private val onQrCodeDetectionFailed :(exception: Exception) -> Unit)
    : ImageAnalysis.Analyzer {

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        try {
            val scanner = BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(barcodeFormat)
                    .build()
            )


            // Passing rotationDegrees lets ML Kit read the frame upright whatever the sensor's
            // orientation.
            image.image?.let { imageToAnalyse ->
                val inputImage = InputImage.fromMediaImage(
                    imageToAnalyse,
                    image.imageInfo.rotationDegrees
                )

                inputImage?.let {
                    scanner.process(it)
                        .addOnSuccessListener { barcodes ->
                            onQrCodesDetected(barcodes)
                            // Closing the frame lets CameraX deliver the next one, so until then
                            // analyze receives no further frames.
                            image.close()
                        }
                        .addOnFailureListener { exception ->
                            onQrCodeDetectionFailed(exception)
                            image.close()
                        }
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
}
