/*
 * Unpacks zip archives, read either from a file path or from an app asset, into a folder on disk.
 * Both entry points open a stream, wrap it in a ZipInputStream and pass it to extract. The
 * underlying stream is closed when extract returns or throws. extract creates the target folder
 * and skips entries whose canonical path falls outside it. It writes file entries in 2048-byte
 * chunks and creates folders for directory entries.
 */
package fr.obderia.nxhelpers.utils

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object NxUtils {
    @Throws(IOException::class)
    fun extractFromExternalZip(inputPath: String, outputPath: String): Boolean {
        val fileInputStream = FileInputStream(inputPath)
        fileInputStream.use {
            return extract(ZipInputStream(it), outputPath)
        }
    }

    @Throws(IOException::class)
    fun extractFromAssets(context: Context, file: String, outputPath: String): Boolean {
        val assetInputStream = context.assets.open(file)
        assetInputStream.use {
            return extract(ZipInputStream(it), outputPath);
        }
    }

    /**
     * Returns whether outputPath exists afterwards, which is true even for an empty archive once
     * the folder was created. An entry that can't be written throws.
     */
    @Throws(IOException::class)
    fun extract(zipInputStream: ZipInputStream, outputPath: String): Boolean {
        val parentFolder = File(outputPath)
        if (!parentFolder.exists()) {
            parentFolder.mkdirs()
        }
        // The separator is appended only when missing, so "out" and "out/" both become "out/"
        // before entry names are concatenated.
        var outputPathSep = outputPath
        if (!outputPath.endsWith("/")) {
            outputPathSep = outputPath + File.separator
        }
        // Canonical output folder, used to reject entries that would be written outside of it
        val canonicalOutput = parentFolder.canonicalPath + File.separator

        var ze: ZipEntry? = zipInputStream.nextEntry

        while (ze != null) {
            // An entry named "../x" resolves outside canonicalOutput and is skipped without
            // writing; the trailing separator also keeps a sibling like "out2/x" from matching
            // "out/".
            if (!File(outputPathSep + ze.name).canonicalPath.startsWith(canonicalOutput)) {
                ze = zipInputStream.nextEntry
                continue
            }
            if (!ze.isDirectory) {
                val data = ByteArray(2048)
                try {
                    // Archives often list a file without an entry for its folder.
                    File(outputPathSep + ze.name).parentFile?.mkdirs()
                    val fileOutputStream = FileOutputStream(outputPathSep + ze.name)
                    BufferedOutputStream(fileOutputStream, 2048).use { dest ->
                        var count = zipInputStream.read(data, 0, 2048)
                        while (count != -1) {
                            dest.write(data, 0, count)
                            count = zipInputStream.read(data, 0, 2048)
                        }
                        dest.flush()
                    }
                } catch (e: IOException) {
                    // The exception is logged and rethrown, so extraction stops at the first
                    // failing entry and files already written stay on disk.
                    e.printStackTrace()
                    throw e
                }
            } else {
                File(outputPathSep + ze.name).mkdirs()
            }
            ze = zipInputStream.nextEntry
        }
        val unzippedFile = File(outputPath)
        return unzippedFile.exists()
    }
}
