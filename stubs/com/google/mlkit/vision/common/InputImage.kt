// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): ML Kit's barcode model is
// Android-native. The image is kept as the luminance of the frame's first plane, which the
// ZXing reader behind BarcodeScanning reads.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val w = image.width
            val out = ByteArray(w * image.height) { i ->
                buffer.get((i / w) * plane.rowStride + (i % w) * plane.pixelStride)
            }
            return InputImage(out, w, image.height, rotationDegrees)
        }
    }
}
