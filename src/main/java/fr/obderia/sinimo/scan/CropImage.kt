/*
 * Loads an image from a file path passed in the launching intent and finds a likely document
 * outline with OpenCV. It shows that outline as an adjustable four-corner highlight over the
 * image, and on save straightens the chosen area into a grayscale rectangle written back over the
 * same path. onCreate decodes the bitmap and then calls makeDefault, which thresholds, finds
 * contours, keeps the largest candidate and orders its corners for HighlightView. Each rotation
 * replaces mBitmap and runs makeDefault again. Save reads the highlight's trapezoid and bounding
 * rect, warps with a perspective transform, sets RESULT_OK and finishes.
 */
package fr.obderia.sinimo.scan

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import fr.obderia.sinimo.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.utils.Converters
import timber.log.Timber

/**
 * Screen state lives in the fields below: mBitmap is the current, possibly rotated, image that
 * detection, display and saving all read, and mCrop is the highlight most recently built by
 * makeDefault.
 */
class CropImage : MonitoredActivity() {
    /**
     * Set while onSaveClicked runs so a second save request returns at once instead of warping and
     * writing twice.
     */
    private var mSaving = false

    private var mBitmap: Bitmap? = null
    private var mCrop: HighlightView? = null
    /**
     * The same path is read as input here and overwritten as output by onSaveClicked.
     */
    private var mImagePath: String? = null
    private var mContentResolver: ContentResolver? = null
    private val mDecodingThreads = BitmapManager.ThreadSet()

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        mContentResolver = contentResolver
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.cropimage)

        val extras = intent.extras

        if (extras != null) {
            // Only the presence of this extra as a string matters; its value is ignored and it
            // switches the image view to software rendering.
            if (extras.getString("circleCrop") != null) {
                val imageView = findViewById<CropImageView>(R.id.image)
                imageView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            mImagePath = extras.getString(IMAGE_PATH)
            mBitmap = getBitmap(mImagePath)
        }

        // A missing extras bundle, a null path or a failed decode all end up here, so the activity
        // closes without setting any result.
        if (mBitmap == null) {
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        findViewById<CropImageView>(R.id.image)?.setImageBitmapResetBase(mBitmap, true)
        makeDefault()
        this.setActions()
    }

    private fun setActions() {
        findViewById<SpeedDialView>(R.id.cropFloatingMenu)?.also { cropFloatingMenu ->
            cropFloatingMenu.addActionItem(
                getActionItem(
                    R.id.crop_image_rotate_left,
                    R.drawable.ic_rotate_left_24dp,
                    R.string.action_crom_image_rotate_left
                )
            )
            cropFloatingMenu.addActionItem(
                getActionItem(
                    R.id.crop_image_rotate_right,
                    R.drawable.ic_rotate_right_24dp,
                    R.string.action_crom_image_rotate_right
                )
            )
            cropFloatingMenu.addActionItem(
                getActionItem(
                    R.id.crop_image_save,
                    R.drawable.ic_save_24dp,
                    R.string.action_crom_image_save
                )
            )
            // Returning false from the listener lets the speed dial close after an action runs.
            cropFloatingMenu.setOnActionSelectedListener { speedDialActionItem ->
                when (speedDialActionItem.id) {
                    R.id.crop_image_rotate_left -> rotateLeftAction()
                    R.id.crop_image_rotate_right -> rotateRightAction()
                    R.id.crop_image_save -> saveAction()
                }
                false
            }
        }
    }

    /**
     * Builds one menu entry with a white label background, black label text and a white icon
     * tinted over the primary colour.
     */
    private fun getActionItem(
        id: Int,
        icon: Int,
        label: Int
    ): SpeedDialActionItem {
        return SpeedDialActionItem.Builder(id, icon).apply {
            setLabelBackgroundColor(ContextCompat.getColor(this@CropImage, R.color.white))
            setLabelColor(ContextCompat.getColor(this@CropImage, R.color.black))
            setFabImageTintColor(ContextCompat.getColor(this@CropImage, R.color.white))
            setFabBackgroundColor(ContextCompat.getColor(this@CropImage, R.color.colorPrimary))
            setLabel(label)
        }.create()
    }

    /**
     * Rotates by -90 degrees and resets the view base. makeDefault runs again because corners
     * detected on the old orientation no longer match the new pixels.
     */
    private fun rotateLeftAction() {
        mBitmap = Util.rotateImage(mBitmap, -90f)
        val imageRotateBitmap = RotateBitmap(mBitmap)
        findViewById<CropImageView>(R.id.image)?.setImageRotateBitmapResetBase(
            imageRotateBitmap,
            true
        )
        makeDefault()
    }

    private fun rotateRightAction() {
        mBitmap = Util.rotateImage(mBitmap, 90f)
        val imageRotateBitmap = RotateBitmap(mBitmap)
        findViewById<CropImageView>(R.id.image)?.setImageRotateBitmapResetBase(
            imageRotateBitmap,
            true
        )
        makeDefault()
    }

    /**
     * Any exception thrown while saving closes the activity before setResult is reached, so the
     * caller gets no OK result.
     */
    private fun saveAction() {
        try {
            onSaveClicked()
        } catch (e: Exception) {
            finish()
        }
    }

    /**
     * A null path gives a null Uri, which makes getBitmap return null.
     */
    private fun getImageUri(path: String?): Uri? {
        return path?.let {
            Uri.fromFile(File(it))
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions for logging, and the second
     * decodes the pixels. Returns null when the path is null, the file is missing or an IO error
     * occurs.
     */
    private fun getBitmap(path: String?): Bitmap? {
        val uri = getImageUri(path)
        if (uri != null) {
            try {
                var inputStream: InputStream? = mContentResolver?.openInputStream(uri)
                val imageOptions = BitmapFactory.Options()
                imageOptions.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, imageOptions)
                // The bounds-only pass consumes the stream, so it is closed and reopened for the
                // real decode.
                inputStream?.close()
                val scale = 1
                val options = BitmapFactory.Options()
                Timber.d("pdf image original sizes ${imageOptions.outHeight} ${imageOptions.outWidth}")
                Timber.d("pdf image scale $scale")
                // A sample size of 1 decodes the image at full resolution.
                options.inSampleSize = scale
                inputStream = mContentResolver?.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()
                return bitmap
            } catch (e: FileNotFoundException) {
                Timber.e("file $path not found")
            } catch (e: IOException) {
                Timber.e("file $path not found")
            }
        }
        return null
    }

    private fun onSaveClicked() {
        if (mSaving) return
        val cropView = this.mCrop ?: return
        mSaving = true
        // The trapezoid is read as x,y pairs. Pair 0 maps to (0,0), pair 2 to (0,h), pair 3 to
        // (w,h) and pair 1 to (w,0), with coordinates truncated to whole pixels first.
        val trapezoid = cropView.trapezoid
        val r = RectF(cropView.perspectiveCorrectedBoundingRect)
        // The output size comes from the corrected bounding rect; a 200.7 by 300.2 rect gives
        // w=200 and h=300.
        val w = r.width().toInt()
        val h = r.height().toInt()
        val src = Mat(mBitmap?.height ?: 0, mBitmap?.height ?: 0, CvType.CV_8UC4)
        Utils.bitmapToMat(mBitmap, src)
        val crop = Mat(w, h, CvType.CV_8UC4)
        if (trapezoid != null) {
            val srcPoints =
                ArrayList(
                    listOf(
                        Point(trapezoid[0].toInt().toDouble(), trapezoid[1].toInt().toDouble()),
                        Point(trapezoid[4].toInt().toDouble(), trapezoid[5].toInt().toDouble()),
                        Point(trapezoid[6].toInt().toDouble(), trapezoid[7].toInt().toDouble()),
                        Point(trapezoid[2].toInt().toDouble(), trapezoid[3].toInt().toDouble())
                    )
                )
            val matSrc = Converters.vector_Point2f_to_Mat(srcPoints)
            val matTr =
                Converters.vector_Point2f_to_Mat(
                    listOf(
                        Point(0.0, 0.0),
                        Point(0.0, h.toDouble()),
                        Point(w.toDouble(), h.toDouble()),
                        Point(w.toDouble(), 0.0)
                    )
                )
            val transform = Imgproc.getPerspectiveTransform(matSrc, matTr)
            Imgproc.warpPerspective(
                src,
                crop,
                transform,
                Size(w.toDouble(), h.toDouble()),
                Imgproc.INTER_CUBIC
            )
            // The warped result is converted to single-channel gray before writing, and imwrite
            // picks the file format from the path's extension.
            Imgproc.cvtColor(crop, crop, Imgproc.COLOR_RGB2GRAY)
            Imgcodecs.imwrite(mImagePath, crop)
        } else Log.d("savingImage", "trapezoid null")
        setResult(
            RESULT_OK,
            Intent()
        )
        mSaving = false
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Stops any bitmap decoding tracked in mDecodingThreads when the screen leaves the
        // foreground.
        BitmapManager.instance().cancelThreadDecoding(mDecodingThreads)
    }

    override fun onDestroy() {
        super.onDestroy()
        mBitmap?.recycle()
    }

    /**
     * Builds the initial crop highlight from the current mBitmap. Thresholding at 146 turns
     * brighter pixels to 250 and the rest to 0. Every contour in that binary image becomes a
     * minimum-area rotated rectangle, and the largest one supplies the four default corners.
     */
    private fun makeDefault() {
        val src = Mat(mBitmap?.width ?: 0, mBitmap?.height ?: 0, CvType.CV_8UC3)
        val startImage = Mat()
        Utils.bitmapToMat(mBitmap, src)
        src.copyTo(startImage)
        Imgproc.cvtColor(startImage, startImage, Imgproc.COLOR_RGB2GRAY)
        Imgproc.threshold(startImage, startImage, 146.0, 250.0, Imgproc.THRESH_BINARY)
        val contours = ArrayList<MatOfPoint>()
        // RETR_LIST returns all contours without hierarchy, and CHAIN_APPROX_SIMPLE keeps only
        // segment end points, which is enough for minAreaRect.
        Imgproc.findContours(startImage, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        val rotatedRects = ArrayList<RotatedRect>()
        for (item in contours) {
            val mop2f = MatOfPoint2f(*(item.toArray()))
            rotatedRects.add(Imgproc.minAreaRect(mop2f))
        }
        // Without any contour the whole image is the default crop.
        val bestRect = getBestRectByArea(rotatedRects) ?: RotatedRect(
            Point((mBitmap?.width ?: 0) / 2.0, (mBitmap?.height ?: 0) / 2.0),
            Size((mBitmap?.width ?: 0).toDouble(), (mBitmap?.height ?: 0).toDouble()), 0.0)
        // points fills the array with the rotated rectangle's four corners, in no top/bottom
        // order, hence the sorting below.
        val points = arrayOfNulls<Point>(4)
        bestRect.points(points)
        val pointsList = points.toList()
        val topCorners = ArrayList<Point?>()
        val bottomCorners = ArrayList<Point?>()
        // The two smallest y values are the top corners and the smaller x in each pair is the left
        // one. Final order is top-left, top-right, bottom-left, bottom-right. Corners
        // (10,5),(100,20),(0,65),(90,80) give (10,5),(100,20),(0,65),(90,80).
        val sortedByY =
            pointsList.sortedWith(Comparator { a, b -> a!!.y.compareTo(b!!.y) })
        topCorners.add(sortedByY.subList(0, 2).minByOrNull { it!!.x })
        topCorners.add(sortedByY.subList(0, 2).maxByOrNull { it!!.x })
        bottomCorners.add(sortedByY.subList(2, 4).minByOrNull { it!!.x })
        bottomCorners.add(sortedByY.subList(2, 4).maxByOrNull { it!!.x })
        val finalPointsList = ArrayList<Point?>()
        finalPointsList.add(topCorners[0])
        finalPointsList.add(topCorners[1])
        finalPointsList.add(bottomCorners[0])
        finalPointsList.add(bottomCorners[1])
        val imageWidth = mBitmap?.width ?: 0
        val imageHeight = mBitmap?.height ?: 0
        // The highlight is bounded by the full bitmap, so corners can be dragged anywhere within
        // the image.
        val imageRect = Rect(0, 0, imageWidth, imageHeight)
        val hv = HighlightView(findViewById(R.id.image), imageRect, finalPointsList)
        // The new highlight is added to the view and the view is invalidated so it draws at once;
        // focusing it makes it the active crop.
        findViewById<CropImageView>(R.id.image)?.add(hv)
        findViewById<CropImageView>(R.id.image)?.invalidate()
        mCrop = hv
        mCrop?.setFocus(true)
    }

    //Find the max bounding rectangle among the bounding rectangles, return the rotated rectangle
    private fun getBestRectByArea(boundingRects: List<RotatedRect>): RotatedRect? {
        if (boundingRects.isEmpty()) {
            return null
        }
        val boundingRectsPoints = arrayOfNulls<Point>(4)
        boundingRects[0].points(boundingRectsPoints)
        var largestArea = Imgproc.boundingRect(MatOfPoint(*boundingRectsPoints)).area()
        var bestIndex = 0
        for (i in 1 until boundingRects.size) {
            boundingRects[i].points(boundingRectsPoints)
            val r = Imgproc.boundingRect(MatOfPoint(*boundingRectsPoints))
            if (r.area() > largestArea) {
                largestArea = r.area()
                bestIndex = i
            }
        }
        return boundingRects[bestIndex]
    }

    companion object {
        private const val TAG = "CropImage"
        /**
         * Intent extra key holding the file path that onCreate reads and onSaveClicked overwrites.
         */
        const val IMAGE_PATH = "image-path"
        const val ASPECT_X = "aspectX"
        const val ASPECT_Y = "aspectY"
        const val SCALE = "scale"
        /**
         * Matches the literal key checked in onCreate to switch the image view to software
         * rendering.
         */
        const val CIRCLE_CROP = "circleCrop"
        private const val IMAGE_MAX_SIZE_WIDTH = 591
        private const val IMAGE_MAX_SIZE_HEIGHT = 841
    }
}
