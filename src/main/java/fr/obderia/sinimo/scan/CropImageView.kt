/*
 * Fits the image into the view and lets the user drag the corners of the highlights drawn over it.
 * The base matrix is rebuilt each time an image is set or the view changes size, and screenMatrix
 * adds the padding so HighlightView can map between image and view pixels. A touch that lands on a
 * highlight's corner claims the gesture, each move hands that highlight the distance since the
 * previous event, and lifting or cancelling ends the drag.
 */
package fr.obderia.sinimo.scan

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * Shows the image to crop fitted and centred in the view, draws the highlights over it and lets the
 * user drag their corners.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    /**
     * Drawn in list order, so later ones sit on top, yet a touch goes to the first one whose
     * corner is hit.
     */
    private val highlightViews = ArrayList<HighlightView>()
    /**
     * With a null bitmap, width and height read 0, so updateBaseMatrix does nothing until an image
     * is set.
     */
    private var rotateBitmap = RotateBitmap(null)

    /** Highlight and corner being dragged, with the last touch position. */
    private var motionHighlight: HighlightView? = null
    private var motionCorner = -1
    /**
     * Kept per event, so a move passes only the distance since the previous event, not since the
     * press.
     */
    private var lastX = 0f
    private var lastY = 0f

    /** Maps image pixels to view pixels. */
    val screenMatrix: Matrix
        get() = Matrix(imageMatrix).apply { postTranslate(paddingLeft.toFloat(), paddingTop.toFloat()) }

    init {
        // ImageView applies imageMatrix only in MATRIX mode; any other scale type would ignore the
        // fit computed below.
        scaleType = ScaleType.MATRIX
    }

    fun setImageBitmapResetBase(bitmap: Bitmap?, resetHighlights: Boolean) =
        setImageRotateBitmapResetBase(RotateBitmap(bitmap), resetHighlights)

    /**
     * Shows a new image. resetHighlights drops the highlights placed on the previous one, whose
     * corners no longer match.
     */
    fun setImageRotateBitmapResetBase(bitmap: RotateBitmap, resetHighlights: Boolean) {
        rotateBitmap = bitmap
        if (resetHighlights) highlightViews.clear()
        // Ends a drag in progress, which could otherwise go on moving a highlight that was just
        // cleared.
        motionHighlight = null
        setImageBitmap(bitmap.bitmap)
        updateBaseMatrix()
    }

    fun add(hv: HighlightView) {
        highlightViews.add(hv)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBaseMatrix()
    }

    private fun updateBaseMatrix() {
        val viewWidth = (width - paddingLeft - paddingRight).toFloat()
        val viewHeight = (height - paddingTop - paddingBottom).toFloat()
        val w = rotateBitmap.width
        val h = rotateBitmap.height
        if (viewWidth <= 0 || viewHeight <= 0 || w == 0 || h == 0) return
        // Example: 1000x500 content and a 1000x800 bitmap at 90 degrees, read as 800x1000, give
        // scale = min(1.25, 0.5) = 0.5, so the image takes 400x500 and shifts 300 right and 0
        // down.
        val scale = minOf(viewWidth / w, viewHeight / h)
        imageMatrix = rotateBitmap.rotateMatrix.apply {
            postScale(scale, scale)
            postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        highlightViews.forEach { it.draw(canvas) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                motionHighlight = null
                for (hv in highlightViews) {
                    val corner = hv.hit(event.x, event.y)
                    if (corner >= 0) {
                        motionHighlight = hv
                        motionCorner = corner
                        parent?.requestDisallowInterceptTouchEvent(true)
                        break
                    }
                }
                lastX = event.x
                lastY = event.y
                // False when no corner is hit leaves the gesture to other views, and this view
                // then gets no further events for it.
                return motionHighlight != null
            }
            MotionEvent.ACTION_MOVE -> {
                motionHighlight?.moveCorner(motionCorner, event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> motionHighlight = null
        }
        return true
    }
}
