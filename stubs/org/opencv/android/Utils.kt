// Stand-in for OpenCV's Android Bitmap helpers (org.opencv.android.Utils): see OpenCVLoader.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Fills [mat] with [bmp] as an 8-bit RGBA image of the bitmap's size. */
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap?, mat: Mat) {
        requireNotNull(bmp) { "bmp == null" }
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val rgba = ByteArray(px.size * 4)
        px.forEachIndexed { i, c ->
            rgba[4 * i] = (c shr 16).toByte()
            rgba[4 * i + 1] = (c shr 8).toByte()
            rgba[4 * i + 2] = c.toByte()
            rgba[4 * i + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
