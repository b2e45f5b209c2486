/*
 * Copies the bundled "dist" asset tree onto internal storage and reads fake JSON fixtures out of
 * the assets. checkFolderIfExists creates the versioned assets folder and the files folder, then
 * hands off to copyAssetFolder. copyAssetFolder walks the asset tree recursively and passes each
 * file entry to copyAsset, which streams it through copyFile. The destination comes from
 * PathFile.getSinImoAssetsFolder(context), whose version segments stay unset until
 * PathFile.updateVersion has run.
 */
package fr.obderia.sinimo.utils

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import timber.log.Timber

object AssetsFilesHelper {
    private val TAG = "AssetsFilesHelper"
    /**
     * Besides creating the folders, each call recopies the whole dist tree and overwrites files
     * already there. The success flag from copyAssetFolder is discarded.
     */
    fun checkFolderIfExists(context: Context) {
        val folder = File(PathFile.getSinImoAssetsFolder(context))
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val filesFolder = File(PathFile.getSinImoFilesFolder(context))
        if (!filesFolder.exists()) {
            filesFolder.mkdirs()
        }
        val assetManager = context.assets
        copyAssetFolder(assetManager, "dist", PathFile.getSinImoAssetsFolder(context))
    }

    /**
     * Copies only the top-level entries of dist and skips any file already present, logging it as
     * an error. Any exception is printed and swallowed, so the loop stops at the first failure.
     */
    private fun copyFiles(context: Context) {
        try {
            val assets = context.assets
            val assetsList = assets.list("dist")
            if (assetsList != null) {
                for (f in assetsList) {
                    val newFilePath = PathFile.getSinImoAssetsFolder(context) + f
                    val newFile = File(newFilePath)
                    if (!newFile.exists()) {
                        val inputStream = assets.open("dist/$f")
                        val fileOutputStream = FileOutputStream(newFilePath)
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        val buffer = ByteArray(1024)
                        var read = inputStream.read(buffer)
                        while (read != -1) {
                            fileOutputStream.write(buffer, 0, read)
                            read = inputStream.read(buffer)
                        }
                    } else {
                        Timber.e("file $newFilePath exists")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads assets/fakes/<jsonName> whole, sizing the buffer from available() and filling it in a
     * single read call. Returns an empty string on IOException instead of throwing.
     */
    fun loadFakeJSONFromAsset(context: Context, jsonName: String): String {
        var json = ""
        try {
            val `is`: InputStream = context.assets.open("fakes/$jsonName")
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
        return json
    }

    /**
     * Returns true only if every nested copy succeeded. An exception from list or a recursive step
     * is printed and yields false. Example: dist holding "index.html" and "js" copies
     * toPath/index.html, then creates toPath/js and recurses into it.
     */
    private fun copyAssetFolder(assetManager: AssetManager, fromAssetPath: String, toPath: String): Boolean {
        var success = true
        try {
            val files = assetManager.list(fromAssetPath)
            if (files != null) {
                for (file in files) {
                    // Entries with a dot are treated as files, the others as folders to copy recursively
                    success = if (file.contains(".")) {
                        val filesInFolder = "$fromAssetPath${File.separator}$file"
                        val destinationFolder = "$toPath${File.separator}$file"
                        // Boolean.and is not short-circuiting, so later entries are still copied
                        // after an earlier failure.
                        success and copyAsset(assetManager, filesInFolder, destinationFolder)
                    } else {
                        val filesInFolder = "$fromAssetPath${File.separator}$file"
                        val destinationFolder = "$toPath${File.separator}$file"
                        val folder = File(destinationFolder)
                        // The destination folder must exist before the recursion opens output
                        // files inside it.
                        if (!folder.exists()) {
                            folder.mkdirs()
                        }
                        success and copyAssetFolder(assetManager, filesInFolder, destinationFolder)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * FileOutputStream truncates any existing file, so a previous copy is replaced. Both streams
     * are closed by use even when copying throws, and any exception turns into false.
     */
    private fun copyAsset(assetManager: AssetManager, fromAssetPath: String, toPath: String): Boolean {
        val newFile = File(toPath)
        return try {
            assetManager.open(fromAssetPath).use { `in` ->
                newFile.createNewFile()
                FileOutputStream(toPath).use { out: OutputStream ->
                    copyFile(`in`, out)
                    out.flush()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        // also stores the byte count in read before the comparison, so the write uses the length
        // of the latest chunk.
        while (`in`.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }
}
