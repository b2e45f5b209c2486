package fr.obderia.sinimo.scan

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import org.opencv.core.Point

import kotlin.math.hypot

/**
 * Four-corner highlight of the page to crop, in image pixels, drawn by its CropImageView. Corners come in the order top-left,
 * top-right, bottom-left, bottom-right; a missing one starts at the matching corner of imageRect.
 * Every corner stays inside imageRect.
 */
class HighlightView(private val view: CropImageView?, private val imageRect: Rect, points: List<Point?>) {

    private val corners = FloatArray(8)
    private var focused = false

    private val density = (view?.resources ?: Resources.getSystem()).displayMetrics.density
    private val handleRadius = 8 * density
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = HIGHLIGHT_COLOR
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HIGHLIGHT_COLOR }
    private val outsidePaint = Paint().apply { color = OUTSIDE_COLOR }

    init {
        val r = imageRect
        val defaults = intArrayOf(r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom)
        for (i in 0 until 4) {
            val p = points.getOrNull(i)
            corners[2 * i] = clampX(p?.x?.toFloat() ?: defaults[2 * i].toFloat())
            corners[2 * i + 1] = clampY(p?.y?.toFloat() ?: defaults[2 * i + 1].toFloat())
        }
    }

    /** The corners as x,y pairs: 0,1 top-left, 2,3 top-right, 4,5 bottom-left, 6,7 bottom-right. */
    val trapezoid: FloatArray
        get() = corners.copyOf()

    /**
     * The page once its perspective is straightened: as wide as its longer horizontal edge and as
     * high as its longer vertical edge, placed at the top-left of the corners' bounds.
     */
    val perspectiveCorrectedBoundingRect: RectF
        get() {
            val w = maxOf(distance(0, 1), distance(2, 3))
            val h = maxOf(distance(0, 2), distance(1, 3))
            val left = minOf(minOf(corners[0], corners[2]), minOf(corners[4], corners[6]))
            val top = minOf(minOf(corners[1], corners[3]), minOf(corners[5], corners[7]))
            return RectF(left, top, left + w, top + h)
        }

    /** A focused highlight darkens the outside and shows its corner handles. */
    fun setFocus(focus: Boolean) {
        focused = focus
        view?.invalidate()
    }

    fun draw(canvas: Canvas) {
        val pts = screenCorners()
        val path = Path().apply {
            moveTo(pts[0], pts[1])
            lineTo(pts[2], pts[3])
            lineTo(pts[6], pts[7])
            lineTo(pts[4], pts[5])
            close()
        }
        if (focused) {
            val outside = Path(path).apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), Path.Direction.CW)
            }
            canvas.drawPath(outside, outsidePaint)
        }
        canvas.drawPath(path, outlinePaint)
        if (focused) for (i in 0 until 4) canvas.drawCircle(pts[2 * i], pts[2 * i + 1], handleRadius, handlePaint)
    }

    /** Index of the corner nearest to the view point x,y within touch reach, or -1. */
    fun hit(x: Float, y: Float): Int {
        if (!focused) return -1
        val pts = screenCorners()
        val nearest = (0 until 4).minByOrNull { hypot(pts[2 * it] - x, pts[2 * it + 1] - y) } ?: return -1
        return if (hypot(pts[2 * nearest] - x, pts[2 * nearest + 1] - y) <= 3 * handleRadius) nearest else -1
    }

    /** Moves a corner by dx,dy view pixels. */
    fun moveCorner(corner: Int, dx: Float, dy: Float) {
        if (corner !in 0 until 4) return
        val inverse = Matrix()
        if (view?.screenMatrix?.invert(inverse) != true) return
        val d = floatArrayOf(dx, dy)
        inverse.mapVectors(d)
        corners[2 * corner] = clampX(corners[2 * corner] + d[0])
        corners[2 * corner + 1] = clampY(corners[2 * corner + 1] + d[1])
        view?.invalidate()
    }

    private fun screenCorners() = corners.copyOf().also { view?.screenMatrix?.mapPoints(it) }

    private fun distance(a: Int, b: Int) = hypot(corners[2 * a] - corners[2 * b], corners[2 * a + 1] - corners[2 * b + 1])

    private fun clampX(x: Float) = x.coerceIn(imageRect.left.toFloat(), imageRect.right.toFloat())

    private fun clampY(y: Float) = y.coerceIn(imageRect.top.toFloat(), imageRect.bottom.toFloat())

    companion object {
        private const val HIGHLIGHT_COLOR = 0xFFFF8A00.toInt()
        private const val OUTSIDE_COLOR = 0x88000000.toInt()
    }
}
