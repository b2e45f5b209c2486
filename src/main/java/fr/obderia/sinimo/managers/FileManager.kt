/*
 * Handles getting pictures and documents into the app's files folder and uploading local files to
 * the server. A JSON request goes to a dialog that stores the channel and id in this object's
 * shared state, then opens the camera (writing into the SinImo files folder) or the gallery. The
 * save methods later read that state: they scale the bitmap to page size, write it, record its
 * path in CacheFileManager under mPhotoId and return a PictureResponse. The dialog must run before
 * the save calls, and each new request overwrites the stored id and channel. ensureFileSync
 * uploads a file, found by path or by id, when needed and returns "" on success or an error
 * message string.
 */
package fr.obderia.sinimo.managers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.util.FileUtils

import fr.obderia.nxapi.NxResult
import fr.obderia.sinimo.R
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.managers.data.CodeErrorItem
import fr.obderia.sinimo.managers.data.EnsureFileSync
import fr.obderia.sinimo.managers.data.PictureResponse
import fr.obderia.sinimo.managers.data.WebCacheFile
import fr.obderia.sinimo.managers.data.toCodeErrorItem
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONObject

import timber.log.Timber

object FileManager {
    /**
     * Request codes passed to startActivityForResult, so the activity's result handler can tell
     * which picker returned.
     */
    const val REQUEST_CODE_TAKE_PICTURE = 864
    const val REQUEST_CODE_OPEN_GALLERY = 865

    /**
     * File name for the next photo and the key its saved path is cached under; when empty, a
     * time-based name is generated.
     */
    private var mPhotoId: String = ""
    /**
     * Channel read from the last picture request; only pictureDialog sets it.
     */
    var mPhotoChannel: String = ""
        private set

    /**
     * The camera's output file, set by takePicture just before the camera is launched.
     */
    var mPhotoFile: File? = null
        private set

    /**
     * Parses optional JSON; for example {"channel":"c1","identifier":"x.png"} gives channel "c1"
     * and id "x.png", while empty or null JSON gives "" and null; malformed non-empty JSON makes
     * JSONObject throw.
     */
    fun processTakingPicture(context: Activity, json: String?) {
        Timber.e("Debugpicture dans le process, le json est vide ? ${TextUtils.isEmpty(json)}")

        val channel: Pair<String, String?> = if (!TextUtils.isEmpty(json)) {
            val jsonObj = JSONObject(json!!)
            // A missing identifier becomes "", which the dialog treats the same as null.
            val fileId: String? = jsonObj.optString("identifier", "")
            jsonObj.optString("channel", "") to fileId
        } else {
            "" to null
        }

        pictureDialog(context, channel.first, channel.second)
    }

    /**
     * Does nothing if no app handles the capture intent; otherwise the camera writes the full
     * image into fileTemp through a content URI instead of returning a thumbnail.
     */
    fun takePicture(context: Activity, requestCode: Int, fileTemp: File) {
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            takePictureIntent.resolveActivity(context.packageManager)?.let {
                if (!fileTemp.exists()) fileTemp.createNewFile()
                mPhotoFile = fileTemp

                // The authority must match a FileProvider declared as "<package>.provider", and
                // the file must sit in one of its configured paths or getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    context,
                    "${context.applicationContext.packageName}.provider",
                    fileTemp
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                context.startActivityForResult(takePictureIntent, requestCode)
            }

        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "cannot take picture")
        }
    }

    fun openOtherFiles(context: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/*"))
            .setType("*/*")

        context.startActivityForResult(intent, requestCode)
    }

    fun openGallery(context: Activity, type: String, requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type)
        context.startActivityForResult(Intent.createChooser(intent, "select image"), requestCode)
    }

    /**
     * Channel and id are stored before the dialog shows, so they stay set even when the user
     * cancels.
     */
    private fun pictureDialog(context: Activity, channel: String, uuid: String?) {
        mPhotoChannel = channel
        mPhotoId = uuid ?: ""

        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_picture_title)
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setNegativeButton(R.string.select_picture) { dialog, _ ->
                dialog.dismiss()
                openGallery(context, "image/*", REQUEST_CODE_OPEN_GALLERY)
            }
            .setPositiveButton(R.string.take_photo) { dialog, _ ->
                dialog.dismiss()

                // A blank id becomes "file_<millis>.png"; otherwise the caller's uuid is used as
                // the file name.
                mPhotoId = if (mPhotoId.isBlank()) {
                    "file_${System.currentTimeMillis()}.png"
                } else {
                    uuid ?: ""
                }

                val folder: String = "${PathFile.getSinImoFilesFolder(context)}"
                val pathFilename: String = "$folder${File.separator}$mPhotoId"
                // The id comes from outside JSON, so the resolved path must stay inside the files
                // folder; a name such as "../x.png" is rejected here.
                if (!isInsideFolder(folder, File(pathFilename))) {
                    Timber.e("cannot take picture: invalid file name")
                    return@setPositiveButton
                }
                // The joined name is not used: the photo keeps mPhotoId as its file name
                if (!mPhotoId.endsWith("jpg") || !mPhotoId.endsWith("jepg") || !mPhotoId.endsWith("png")) {
                    arrayOf(mPhotoId, "jpg").joinToString(".")
                }

                // The photo file is named exactly mPhotoId, the same id saveTakenPhoto later
                // caches.
                takePicture(context, REQUEST_CODE_TAKE_PICTURE, File(pathFilename))
            }
            .show()
    }

    /**
     * Returns null for a null URI or a stream that cannot be opened; otherwise the image is
     * resized and always written as PNG.
     */
    fun saveImageUri(context: Context, uri: Uri?): PictureResponse? {
        if (uri == null) return null

        return context.contentResolver.openInputStream(uri)?.use {
            val image = BitmapFactory.decodeStream(it)
            copyPhotoToFiles(context, resizeBitmap(image), "png")
        }
    }

    /**
     * Overwrites the camera's file in place with the scaled bitmap, as PNG for a ".png" extension
     * and JPEG at quality 80 otherwise; the id comes from mPhotoId, so the dialog must have run
     * first.
     */
    fun saveTakenPhoto(filePath: String): PictureResponse? {
        try {
            val scaledBitmap = getScaledBitmap(filePath)

            val out: OutputStream
            val file = File(filePath)
            out = FileOutputStream(file)
            val format = if (file.extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            scaledBitmap.compress(format, 80, out)
            out.flush()
            out.close()

            val filePath: String = file.absolutePath
            // Maps the id to the absolute path so later id lookups find the local file.
            CacheFileManager.saveCachePath(mPhotoId, filePath)

            // file.length() is read after the stream is closed, so it counts the bytes just
            // written.
            return PictureResponse(
                mPhotoId,
                file.name,
                file.length(),
                scaledBitmap.width,
                scaledBitmap.height,
                file.path
            )
        } catch (e: IOException) {
            // On IOException the error is only printed and the method returns null.
            e.printStackTrace()
        }

        return null
    }

    /**
     * Builds folder/mPhotoId and appends the extension when it is missing, so "abc" becomes
     * "abc.png" while "abc.png" is kept; the cache key stays mPhotoId without the suffix.
     */
    private fun copyPhotoToFiles(context: Context, bitmap: Bitmap, fileExtension: String): PictureResponse? {
        try {
            if (TextUtils.isEmpty(mPhotoId)) {
                mPhotoId = "file_${System.currentTimeMillis()}.$fileExtension"
            }

            val folder: String = "${PathFile.getSinImoFilesFolder(context)}"
            var pathFilename: String = "$folder${File.separator}$mPhotoId"

            if (!mPhotoId.endsWith(fileExtension)) {
                pathFilename += ".$fileExtension"
            }

            val out: OutputStream
            val file = File(pathFilename)
            // Same containment check as the camera path, since mPhotoId can come from request
            // JSON.
            if (!isInsideFolder(folder, file)) {
                Timber.e("cannot save picture: invalid file name")
                return null
            }
            out = FileOutputStream(file)
            val format = if (fileExtension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            bitmap.compress(format, 80, out) // out est notre mOuputStream ici
            out.flush()
            out.close()

            val filePath: String = file.absolutePath
            CacheFileManager.saveCachePath(mPhotoId, filePath)

            return PictureResponse(mPhotoId, file.name, file.length(), bitmap.width, bitmap.height, file.path)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Keeps the URI path's last segment if it ends in ".pdf", else names the copy
     * "pdf_<millis>.pdf"; a file with the same name is truncated and overwritten, and null is
     * returned when the stream cannot be opened.
     */
    fun copyPdfToSinImoFolder(context: Context, externalPath: Uri): File? {
        val idFromExternalPath = File(externalPath.path ?: "")
        Timber.d("import external ${idFromExternalPath.name} $externalPath")

        val filename = idFromExternalPath.name.takeIf { it.endsWith(".pdf") } ?: "pdf_${System.currentTimeMillis()}.pdf"
        val pathFilename: String = "${PathFile.getSinImoFilesFolder(context)}${File.separator}$filename"

        return context.contentResolver.openInputStream(externalPath)?.use { inputStream ->
            val file = File(pathFilename).apply { createNewFile() }
            FileOutputStream(file).use { inputStream.copyTo(it) }

            file.takeIf { it.exists() }
        }
    }

    /**
     * Canonicalizes both paths, resolving ".." and symlinks, then requires the base plus a
     * separator as prefix: with base /a/files, /a/files/x.png passes, while /a/files2/x.png and
     * /a/files itself fail; an IOException counts as outside.
     */
    private fun isInsideFolder(folder: String, file: File): Boolean {
        return try {
            val base = File(folder).canonicalFile
            val target = file.canonicalFile
            target.parentFile != null && target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun getScaledBitmap(filePath: String): Bitmap {
        val image: Bitmap = BitmapFactory.decodeFile(filePath)

        return resizeBitmap(image)
    }

    /**
     * The factor is the larger of width/595 and height/841, so the result fits a 595x841 page and
     * keeps its aspect ratio: 1190x1000 gives max(2.0, 1.19)=2.0, so 595x500; smaller images are
     * enlarged, 300x420 giving about 595x833.
     */
    private fun resizeBitmap(image: Bitmap): Bitmap {
        val pdfViewPagerWidth = 595f
        val pdfViewPagerHight = 841f

        val targetWidth = pdfViewPagerWidth // I choose PdfViewPager width
        val targetHeight = pdfViewPagerHight // I choose PdfViewPager height
        val sinImoScaleFactor = Math.max(image.width / targetWidth, image.height / targetHeight)

        return resizeBitmap(image, sinImoScaleFactor)
    }

    /**
     * A factor of exactly 1 returns the same bitmap; otherwise the new size is truncated to whole
     * pixels with filtering on.
     */
    private fun resizeBitmap(image: Bitmap, scale: Float): Bitmap {
        if (scale == 1f) {
            return image
        } else {
            return Bitmap.createScaledBitmap(
                image,
                (image.width / scale).toInt(),
                (image.height / scale).toInt(),
                true
            )
        }
    }

    @Throws(IOException::class)
    fun copyFile(selectedFilePath: String, dest: String) {
        FileUtils.copy(FileInputStream(selectedFilePath), File(dest))
    }

    /**
     * The JWT default is read from UserManager on each call.
     */
    private suspend fun uploadSyncFile(filePath: String, fileId: String, jwt: String = UserManager.getJWT()): NxResult<ApiSuccess> {
        return RestFileManager.postUploadFile(jwt, File(filePath), fileId)
    }

    private suspend fun checkIfFileExists(fileId: String, jwt: String = UserManager.getJWT()): Int {
        return RestFileManager.checkIfFileExists(jwt, fileId)
    }

    /**
     * Dispatches on data.type; an empty string means success, and any type other than "path" or
     * "id" yields a 500 message.
     */
    suspend fun ensureFileSync(data: EnsureFileSync, jwt: String = UserManager.getJWT()): String {
        // Verification que je n'ai pas le fichier et sinon le push si possible
        return when(data.type) {
            "path" -> pathSync(data, jwt)
            "id" -> idSync(data, jwt)
            else -> SinImoUtils.dataToMessage(false, CodeErrorItem(500, "unexpected type"))
        }
    }

    /**
     * The upload id is the id cached for this path if any, else the file name; on success the
     * cache entry is saved as synced, non-temporary, with its name and channel.
     */
    private suspend fun pathSync(data: EnsureFileSync, jwt: String): String {
        val file = File(data.value)

        if (!file.exists()) {
            return SinImoUtils.dataToMessage(false, CodeErrorItem(404, "File not found"))
        }

        /*
            Recherche si le fichier est dans le cache avec un myUUID sinon je resuppose que c'est un PDF
            Donc nom de fichier sinImo ou ceci donc file.name comme id
         */

        val cachePDF = CacheFileManager.getCacheItemByPath(data.value)
        val fileName = cachePDF?.id ?: file.name

        val result = uploadSyncFile(data.value, fileName, jwt)
        if (result.isSuccessful && result.item?.success == true) {
            CacheFileManager.saveCachePath(fileName, data.value, true, isTemp = false, file.name, data.channel)
            return ""
        }

        return SinImoUtils.dataToMessage(false, result.nxError.toCodeErrorItem())
    }

    private suspend fun idSync(data: EnsureFileSync, jwt: String): String {
        val fileValueId = data.value
        // Only a positive server result counts as found, and it is passed to WebCacheFile as a
        // Long.
        val isFileExist = checkIfFileExists(data.value, jwt).takeIf { it > 0 }

        isFileExist?.let {
            val message = SinImoUtils.dataToMessage(true, WebCacheFile(data.channel, data.value, null, isFileExist.toLong()))
            // A null message falls through to the local upload below.
            if (message != null) return message
        }

        // si je le trouve dans le cache alors il n'est pas sync mais je le repush
        val file = CacheFileManager.checkFileInCache(fileValueId)
        // An empty result means no cached local path for this id, so there is nothing to upload.
        if (file.isEmpty()) {
            return SinImoUtils.dataToMessage(false, CodeErrorItem(404, "File not found"))
        }

        val result = uploadSyncFile(file, fileValueId, jwt)
        if (result.isSuccessful && result.item?.success == true) {
            CacheFileManager.saveCachePath(fileValueId, file, true, isTemp = false, File(file).name, data.channel)
            return ""
        }

        return SinImoUtils.dataToMessage(false, result.nxError.toCodeErrorItem())
    }
}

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
