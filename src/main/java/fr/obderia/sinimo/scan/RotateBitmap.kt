package fr.obderia.sinimo.scan

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * A bitmap with the rotation (in degrees, a multiple of 90) at which it is shown.
 */
class RotateBitmap(val bitmap: Bitmap?, val rotation: Int = 0) {

    private val isOrientationChanged: Boolean
        get() = rotation / 90 % 2 != 0

    /** Rotates the bitmap around its centre and moves the result back to the origin. */
    val rotateMatrix: Matrix
        get() = Matrix().apply {
            val b = bitmap ?: return@apply
            if (rotation % 360 == 0) return@apply
            postTranslate(-b.width / 2f, -b.height / 2f)
            postRotate(rotation.toFloat())
            postTranslate(width / 2f, height / 2f)
        }

    val width: Int
        get() = (if (isOrientationChanged) bitmap?.height else bitmap?.width) ?: 0

    val height: Int
        get() = (if (isOrientationChanged) bitmap?.width else bitmap?.height) ?: 0
}
