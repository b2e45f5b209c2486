// Stand-in for AndroidPdfViewer's util package (see PDFView): the fit policy the viewer takes and
// the stream copy the app uses to import files.
package com.github.barteksc.pdfviewer.util

import java.io.File
import java.io.IOException
import java.io.InputStream

enum class FitPolicy { WIDTH }

object FileUtils {
    /** Copies [inputStream] into [output] and closes the stream. */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(inputStream: InputStream, output: File) {
        inputStream.use { input -> output.outputStream().use { input.copyTo(it) } }
    }
}
