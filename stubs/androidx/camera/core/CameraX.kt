// Stand-in for CameraX's core (androidx.camera.core): CameraX needs a device camera. Here the
// camera is an image file (see ProcessCameraProvider): the bound use cases get its frames, the
// preview shows them and the analysis hands them to its analyzer as a luminance (Y8) image.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase internal constructor() {
    internal abstract fun onFrame(frame: Bitmap)
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
    }

    override fun onFrame(frame: Bitmap) {
        provider?.onFrame(frame)
    }

    /** The file's size is the only resolution the stand-in camera has. */
    class Builder {
        fun setTargetResolution(size: Size) = this
        fun setTargetName(name: String) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var target: Pair<Executor, Analyzer>? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    /** Like the default keep-only-latest strategy: no new frame until the last one is closed. */
    override fun onFrame(frame: Bitmap) {
        val (executor, analyzer) = target ?: return
        if (!busy.compareAndSet(false, true)) return
        executor.execute { analyzer.analyze(ImageProxy(FrameImage(frame)) { busy.set(false) }) }
    }

    class Builder {
        fun setImageQueueDepth(depth: Int) = this
        fun setTargetResolution(size: Size) = this
        fun build() = ImageAnalysis()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy internal constructor(image: Image, private val onClose: () -> Unit) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    val image: Image? = image
    /** The file is read upright. */
    val imageInfo = ImageInfo(0)

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}

/** One frame as a single luminance plane (BT.601 weights). */
internal class FrameImage(frame: Bitmap) : Image() {
    private val w = frame.width
    private val h = frame.height
    private val time = System.nanoTime()
    private val luma = IntArray(w * h).let { px ->
        frame.getPixels(px, 0, w, 0, 0, w, h)
        ByteArray(px.size) { i ->
            val c = px[i]
            ((299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000).toByte()
        }
    }

    override fun getFormat() = ImageFormat.Y8
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma).asReadOnlyBuffer()
    })
    override fun close() {}
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

/** The file camera has no flash: the torch stays off. */
class CameraInfo internal constructor() {
    val torchState: LiveData<Int> = MutableLiveData(0)
    fun hasFlashUnit() = false
}

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean): Unit = throw IllegalStateException("No flash unit")
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl()
}
