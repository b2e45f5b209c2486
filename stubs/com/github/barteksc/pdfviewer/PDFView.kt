// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer): the served fork renders
// with Android-native pdfium. A plain view that opens the file with PDFBox-Android off the main
// thread, draws its name and page count, and reports a missing or unreadable file to onError.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var summary = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
    }

    fun fromFile(file: File) = Configurator(file)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawText(summary, width / 2f, height / 2f, paint)
    }

    /** Display options are taken and left aside: the stand-in renders no page. */
    inner class Configurator(private val file: File) {
        private var onError: ((Throwable) -> Unit)? = null

        fun enableSwipe(enable: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun defaultPage(page: Int) = this
        fun scrollHandle(handle: View?) = this
        fun enableAntialiasing(enable: Boolean) = this
        fun enableAnnotationRendering(enable: Boolean) = this
        fun linkHandler(handler: DefaultLinkHandler) = this
        fun pageFitPolicy(policy: FitPolicy) = this
        fun spacing(spacing: Int) = this
        fun onError(listener: (Throwable) -> Unit) = apply { onError = listener }

        fun load() {
            val main = Handler(Looper.getMainLooper())
            Thread {
                try {
                    val pages = PDDocument.load(file).use { it.numberOfPages }
                    main.post {
                        summary = "${file.name} ($pages)"
                        invalidate()
                    }
                } catch (e: Exception) {
                    main.post { onError?.invoke(e) }
                }
            }.start()
        }
    }
}
