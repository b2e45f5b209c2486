/*
 * Builds one PDF from a list of parts and opens cached PDFs in PdfActivity. mergePdfs downloads
 * any "id" part missing from CacheFileManager's cache while blocking the caller, reads "id" parts
 * from the files folder and decodes the other parts from base64. It writes the parts to temp files
 * and joins them with PDFBox. A download error becomes a NanoHTTPD status in the returned
 * MergeStatus. openPdfById downloads an uncached file, then delegates to openPdfByPath, which
 * hands the request to PdfActivity through the shared intentData field.
 */
package fr.obderia.sinimo.managers

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Base64

import com.itextpdf.text.pdf.PdfReader
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility

import fi.iki.elonen.NanoHTTPD

import fr.obderia.sinimo.MainActivity
import fr.obderia.sinimo.PdfActivity
import fr.obderia.sinimo.managers.data.CodeErrorItem
import fr.obderia.sinimo.managers.data.MergeStatus
import fr.obderia.sinimo.managers.data.PDFDescription
import fr.obderia.sinimo.managers.data.PDFDescriptionList
import fr.obderia.sinimo.managers.data.PdfIntentData
import fr.obderia.sinimo.utils.PathFile

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * intentData is the only mutable field, so only the latest open request is kept, and a second open
 * before PdfActivity reads it overwrites the first.
 */
object PdfManager {

    // Request code to open a PDF
    const val REQUEST_CODE_OPEN_PDF: Int = 195

    // Extras
    const val EXTRA_PDF_RESPONSE = "extra_pdf_response"
    const val EXTRA_PDF_CHANNEL = "extra_pdf_channel"

    // Tag
    private const val TAG = "PdfManager"

    // To pass parameters
    var intentData : PdfIntentData? = null

    // Public

    /**
     * Merges byte array PDF and/or PDF already Cached.
     * Uses [CacheFileManager] to manage cached files
     */
    fun mergePdfs(context: Context, pdfDescriptionList: PDFDescriptionList) : MergeStatus {

        // Only "id" parts can be missing, since a base64 part carries its own bytes. An uncached
        // id listed twice is added twice.
        val filesToDownload = mutableListOf<String>()

        pdfDescriptionList.forEach {
            if (it.type == "id") {
                val path =  CacheFileManager.checkFileInCache(it.content)
                if (TextUtils.isEmpty(path)) {
                    Timber.d("Merge - download ${it.content}")
                    filesToDownload += it.content
                }
            }
        }

        var error : CodeErrorItem? = null
        // The IO dispatcher runs login and download off the calling thread, but runBlocking still
        // makes mergePdfs wait for them. error is assigned inside the block because the block's
        // own value is not used.
        runBlocking(Dispatchers.IO) {

            // When nothing needs fetching, no login is attempted and error stays null.
            if (filesToDownload.isEmpty()) {
                Timber.d("Merge - no file to download")
                return@runBlocking
            }

            // If login fails, the files can't be downloaded, so the merge stops as unauthorized.
            if (!UserManager.syncLogin()) {
                Timber.d("Merge - syncLogin false")
                error = CodeErrorItem(401, "Unauthorized")
                return@runBlocking
            }

            Timber.d("Merge - syncLogin true")
            // A null result counts as success, as the check after the block shows.
            error = CacheFileManager.downloadSynchronous(context, filesToDownload)
            Timber.d("Merge - result $error")
        }

        // If download failed then return code error
        error?.let {
            // A login failure gives code 401, which looks up as UNAUTHORIZED. A code with no
            // matching NanoHTTPD Status falls back to BAD_REQUEST.
            val status = NanoHTTPD.Response.Status.lookup(it.code.toInt()) ?: NanoHTTPD.Response.Status.BAD_REQUEST
            Timber.d("Merge - downloading $status")
            return MergeStatus(status)
        }

        // Bytes are collected in list order, and the map built from them keeps insertion order, so
        // the merged pages follow pdfDescriptionList.
        val byteArrayList = mutableListOf<ByteArray>()

        pdfDescriptionList.forEach {
            byteArrayList.add(it.descriptionToByteArray(context))
        }

        val fileUUID = UUID.randomUUID().toString()
        // The time in milliseconds plus a random UUID keeps merge names apart, and the same UUID
        // also names this merge's temp parts.
        val fileName = "merge_${System.currentTimeMillis()}_${fileUUID}.pdf"
        val path = mergeFiles(context, fileName, byteArrayList, fileUUID)

        CacheFileManager.saveCachePath(fileName, path, false, true)

        return MergeStatus(NanoHTTPD.Response.Status.OK, path)
    }

    // Private

    private fun mergeFiles(context: Context, fileName: String, files: List<ByteArray>, fileUUID: String) : String {

        PdfReader.debugmode = true

        // Create the file
        val path = PathFile.getSinImoTempFolder(context) + File.separator + fileName
        val mergedFile = File(path)
        mergedFile.parentFile?.mkdirs()
        if (!mergedFile.exists())
            mergedFile.createNewFile()

        // Inputs files
        val inputs = mutableMapOf<String, File>()

        Timber.d("Merge - trying to merge")

        // Create files
        files
                .mapIndexed { index, it ->
                    val name = "file $index"
                    // A part that fails to write fails the merge: the local server answers 500.
                    try {
                        // Temp parts go to the cache folder, named by UUID and index, for example
                        // "file_<uuid>_temp_0.pdf", so parallel merges cannot overwrite each
                        // other's parts.
                        val file = File(context.cacheDir, "file_${fileUUID}_temp_${index}.pdf")
                        if (!file.exists())
                            file.createNewFile()
                        file.writeBytes(it)
                        inputs[name] = file
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw e
                    }
                }

        // Merge
        createPdf(inputs, path)

        return path
    }

    private fun createPdf(map: Map<String, File>, dest: String) {

        Timber.d("Merge - dest $dest")

        // create output PDF
        val merger = PDFMergerUtility()
        merger.destinationFileName = dest

        // A part file that has vanished since it was written is skipped instead of failing the
        // merge.
        map.forEach { (_, pdf) ->

            if (pdf.exists()) {
                merger.addSource(pdf);
            }
        }

        merger.mergeDocuments(null)

        // Delete temp files

        map.forEach { (_, pdf) ->
            pdf.deleteRecursively()
        }
    }

    private fun PDFDescription.descriptionToByteArray(context: Context): ByteArray {

        if (this.type == "id") {
            val folder = PathFile.getSinImoFilesFolder(context)
            return resolveInFolder(folder, this.content).readBytes()
        }

        // Any type other than "id" is taken as base64-encoded PDF bytes.
        return Base64
                .decode(this.content, Base64.DEFAULT)
    }

    private fun resolveInFolder(folder: String, name: String): File {
        // Both paths are canonicalized, so ".." and symlinks are resolved before the comparison:
        // with folder "/data/files", the name "../x.pdf" becomes "/data/x.pdf" and throws. The
        // trailing separator in the prefix also rejects a sibling folder such as "/data/files2".
        val base = File(folder).canonicalFile
        val file = File(folder + File.separator + name).canonicalFile
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (!file.path.startsWith(prefix))
            throw IOException("Invalid file name: $name")
        return file
    }

    fun openPdfById(context: Activity,
                    id: String,
                    actions: String,
                    channel: String,
                    title: String,
                    isSigned: Boolean) : String {

        // An empty path means the id is not in the cache.
        val path = CacheFileManager.checkFileInCache(id)

        // If it's not cached yet, download it first
        if (TextUtils.isEmpty(path)) {

            // Download the file into the cache
            val error = runBlocking {
                // Blocks the calling thread until the download ends.
                CacheFileManager.downloadSynchronous(context, listOf(id))
            }
            // Any download error yields the same "404 - File not found" text, whatever its code.
            if (error != null)
                return "404 - File not found"

            // Now the file is in cache
            return openPdfByPath(context,
                CacheFileManager.checkFileInCache(id),
                    actions,
                    id,
                    channel,
                    title,
                    isSigned
                )
        }

        // Callers tell the outcome by the string: empty when the viewer was started, an error
        // message otherwise.
        return openPdfByPath(context,
            path,
                actions,
                id,
                channel,
                title,
                isSigned
            )
    }

    fun openPdfByPath(activity: Activity,
                      path: String,
                      actions: String,
                      id: String,
                      channel: String,
                      title: String,
                      isSigned: Boolean) : String {

        Timber.d("$TAG : ask open file time ${System.currentTimeMillis()} title : $title")

        // Open the right pdf viewer !
        if (File(path).exists()) {

            // Intent
            intentData = PdfIntentData(
                    path,
                    actions,
                    id,
                    channel,
                    title,
                    isSigned)

            // The result comes back to this activity's onActivityResult under
            // MainActivity.REQUEST_CODE_PDF. intentData is set just before this call, so it is
            // ready when PdfActivity starts.
            activity.startActivityForResult(
                   PdfActivity.newIntent(activity),
                    MainActivity.REQUEST_CODE_PDF)
        }
        else
            return "404 - File not found"

        return ""
    }
}
