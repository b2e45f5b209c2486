package fr.obderia.sinimo.scan

import android.graphics.Bitmap
import android.graphics.Matrix

object Util {
    /**
     * Returns a new bitmap turned by degrees (positive is clockwise); the source is left as is.
     */
    fun rotateImage(source: Bitmap?, degrees: Float): Bitmap? {
        if (source == null || degrees % 360f == 0f) return source
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
