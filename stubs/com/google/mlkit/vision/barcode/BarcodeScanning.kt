// Stand-in for ML Kit's barcode scanning (com.google.mlkit.vision.barcode): ML Kit's model is
// Android-native. The scanner reads QR codes with ZXing and answers with a completed
// play-services Task, whose listeners run on the main thread as ML Kit's do.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) =
            apply { formats = moreFormats.fold(format) { all, f -> all or f } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> =
        try {
            Tasks.forResult(read(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /** Only QR codes are read (no formats set means all): an empty list when none is seen. */
    private fun read(image: InputImage): List<Barcode> {
        if (options.formats != 0 && (options.formats and Barcode.FORMAT_QR_CODE) == 0) return emptyList()
        val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        return try {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text, it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
