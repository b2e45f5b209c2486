/*
 * Routes the results of activities started for scanning, picking and capturing files, chosen by
 * request code. In the scan flow, a gallery image is copied into ScanManager.mFileTemp or a camera
 * photo is used as is, and then the crop screen opens on that same temp path. The crop result adds
 * that path to ScanManager.imagesPath and opens the gallery screen. The picked-image, camera and
 * PDF cases answer the web page through DeviceToWebview on a channel held in FileManager or taken
 * from the result, and do so only when mainWebView is set.
 */
package fr.obderia.sinimo.managers

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.webkit.WebView
import fr.obderia.sinimo.GalleryActivity
import fr.obderia.sinimo.interfaces.DeviceToWebview
import fr.obderia.sinimo.scan.CropImage
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

/**
 * When mainWebView is null, the picked-image, camera and PDF-screen results post nothing at all.
 */
class SinImoManager(var context: Activity, private val contentResolver: ContentResolver, private var mainWebView: WebView? = null) {

    /**
     * Takes the same arguments as Activity.onActivityResult and dispatches on requestCode, which
     * is checked against request codes from ScanManager, FileManager and PdfManager.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result exits here, so the web page gets no reply, not even an
        // error message, for that request.
        if (resultCode != Activity.RESULT_OK)
            return
        when (requestCode) {
            // Picked image: copy it into the scan temp file, then crop it
            ScanManager.REQUEST_CODE_GALLERY -> {

                try {
                    // If no temp file was prepared, the picked image is dropped and no crop screen
                    // opens.
                    ScanManager.mFileTemp?.let { tempFile ->

                        val uri = data?.data ?: return

                        // When openInputStream yields null, the copy is skipped but the crop still
                        // opens on whatever the temp file already holds.
                        contentResolver.openInputStream(uri).use { input ->
                            FileOutputStream(tempFile).use { output ->
                                input?.copyTo(output)
                            }
                        }

                        startCropImage()
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Error while creating temp file")
                }
            }
            // Photo taken for a scan: crop it
            ScanManager.REQUEST_CODE_TAKE_PICTURE -> {
                startCropImage()

            }
            // Cropped image: add it to the scanned pages and show the gallery
            ScanManager.REQUEST_CODE_CROP_IMAGE -> {
                // A missing temp file adds an empty string to imagesPath.
                val path: String = ScanManager.mFileTemp?.path ?: ""
                ScanManager.imagesPath.add(path)
                context.startActivity(GalleryActivity.createIntent(context))
            }

            // PDF picked from the device
            ScanManager.REQUEST_CODE_SELECT_PDF -> {
                Timber.e("boulet")
                data?.data?.let { uri ->
                    FileManager.copyPdfToSinImoFolder(context, uri)?.let {

                        // A blank title falls back to the copied file's name, so a title of "  "
                        // gives it.name, while "Lease" stays "Lease".
                        val outputFile = ScanManager.file_title.ifBlank { null } ?: it.name
                        Timber.d("import name ${ScanManager.file_title} ${it.name} ${it.absolutePath} ${ScanManager.channelFromExtra}")
                        // When copyPdfToSinImoFolder returns null, nothing is posted.
                        ScanManager.postMessage(context, true, outputFile, it.absolutePath, true, ScanManager.channelFromExtra, it.name)
                    }
                }

            }
            // Image picked from the device
            FileManager.REQUEST_CODE_OPEN_GALLERY -> {
                mainWebView?.let { webview ->

                    val imageToResponse: String = data?.data?.let { uri ->

                        val imageFile = FileManager.saveImageUri(context, uri)
                        // A missing URI or a null saveImageUri result gives the fallback error
                        // message.
                        imageFile?.let { image ->
                            val imagePath = image.path
                            // The reply is built whether or not the file exists, with hasFilePath
                            // as its flag. The file is queued for upload only when that flag is
                            // true, which also guarantees that imagePath is non-null for the !!
                            // below.
                            val hasFilePath = !(imagePath.isNullOrBlank()) && File(imagePath).exists()
                            Timber.d("file image exists $hasFilePath name ${image.title}")
                            val responseMessage = SinImoUtils.dataToMessage(hasFilePath, image)
                            if (hasFilePath) {
                                CacheFileManager.addFileToUploadingList(context, image.identifier, imagePath!!, image.title)
                            }
                            responseMessage
                        } ?: SinImoUtils.dataToMessage(false, "1001 - error")
                    } ?: SinImoUtils.dataToMessage(false, "1001 - error")

                    DeviceToWebview.postMessage(context, webview, FileManager.mPhotoChannel, imageToResponse)

                }
            }
            // Photo taken with the camera
            FileManager.REQUEST_CODE_TAKE_PICTURE -> {
                // The error message is sent unless the photo file exists and saveTakenPhoto
                // returns non-null.
                mainWebView?.let { webview ->
                    var fileToResponse: String = SinImoUtils.dataToMessage(false, "1001 - error")

                    FileManager.mPhotoFile?.also {photoFile ->
                        if (photoFile.exists()) {

                            val imagePath = photoFile.absolutePath
                            Timber.d("take picture photo file name %s path %s", photoFile.name, photoFile.absolutePath)
                            val image = FileManager.saveTakenPhoto(imagePath)
                            image?.let { file ->
                                fileToResponse = SinImoUtils.dataToMessage(true, file)
                                // The file name serves as both identifier and title here, whereas
                                // the gallery case uses image.identifier.
                                CacheFileManager.addFileToUploadingList(context, photoFile.name, photoFile.absolutePath, photoFile.name)
                            }

                        }
                    }


                    DeviceToWebview.postMessage(context, webview, FileManager.mPhotoChannel, fileToResponse)
                }
            }
            // Result of the PDF screen
            PdfManager.REQUEST_CODE_OPEN_PDF -> {

                Timber.e("open pdf")
                // The channel defaults to an empty string, and a missing response extra is passed
                // on as null.
                if (data != null && mainWebView != null) {
                    val channel: String = data.getStringExtra("extra_pdf_channel") ?: ""
                    val stringToPostMessage = data.getStringExtra("extra_pdf_response")

                    DeviceToWebview.postMessage(context, mainWebView!!, channel, stringToPostMessage)

                }
            }
        }
    }

    /**
     * The crop result comes back with REQUEST_CODE_CROP_IMAGE, and that case records the same
     * mFileTemp path that is sent here.
     */
    private fun startCropImage() {
        val cropIntent = Intent(context, CropImage::class.java)
        cropIntent.putExtra("image-path", ScanManager.mFileTemp?.path)
        cropIntent.putExtra("scale", true)
        cropIntent.putExtra("aspectX", 0)
        cropIntent.putExtra("aspectY", 0)
        context.startActivityForResult(cropIntent, ScanManager.REQUEST_CODE_CROP_IMAGE)
    }
}
