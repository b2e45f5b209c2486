package fr.obderia.sinimo.managers

import android.content.Context

import fr.obderia.sinimo.utils.PathFile

import java.io.File
import java.io.InputStream

/**
 * Keeps only this file's name and puts it under the SinImo files folder, so ".../any/dir/a.pdf"
 * maps to "<files folder>/a.pdf".
 */
fun File.getCopyPath(context: Context) = arrayOf(PathFile.getSinImoFilesFolder(context), name).joinToString(File.separator)

// Extension function to copy the contents of an [InputStream] into this file, closing both streams.
fun File.copyInputStreamToFile(inputStream: InputStream) {
    // Input stream to read from.
    inputStream.use { input ->

        // Open an OutputStream to the destination file.
        this.outputStream().use { output ->
            // And finally, use any of the `copyTo` functions to copy the
            // bytes from the input stream to your destination.
            input.copyTo(output)
        }
    }
}
