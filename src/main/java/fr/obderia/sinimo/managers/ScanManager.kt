/*
 * Runs a document scan or file import session whose state is held in this singleton object.
 * processScanning or scan records the target identifier, title and channel, initialises OpenCV,
 * and then offers scan or import dialogs. Camera and gallery picks prepare a temp file through
 * createFile, and collected image paths accumulate in imagesPath. showContinueDialog turns them
 * into a PDF with CreatingPdf and opens it through PdfManager. postMessage optionally caches a
 * file and broadcasts the result as an IntentResponse on EventBus. All fields are shared globals,
 * so only one session can run at a time, and cancelling clears imagesPath and mFileTemp.
 */
package fr.obderia.sinimo.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.common.base.Optional
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.data.IntentResponse
import fr.obderia.sinimo.managers.data.PdfResponse
import fr.obderia.sinimo.scan.CreatingPdf
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import timber.log.Timber

/**
 * Manager permettant d'accéder à la caméra
 * et de faire un scan de document
 * L'image est envoyée autre part après avoir été scannée et remodelée
 */

object ScanManager {
    //region Variables

    val imagesPath = ArrayList<String>()
    /**
     * Destination for the next camera capture. createFile sets it, and the cancel handlers reset
     * it to null.
     */
    var mFileTemp: File? = null

    const val REQUEST_CODE_TAKE_PICTURE: Int = 32
    const val REQUEST_CODE_CROP_IMAGE: Int = 48
    const val REQUEST_CODE_GALLERY: Int = 16
    const val REQUEST_CODE_SELECT_PDF: Int = 64

    /**
     * The {id} placeholder is replaced by the current millis; for example, time 12345 gives
     * "12345.jpg".
     */
    private const val TEMP_PHOTO_FILE_NAME = "{id}.jpg"
    private var time: Long = 0

    var uuid_name = ""
    var file_title = ""
    /**
     * Keeps its last value between sessions, because scan only overwrites it when given a non-null
     * channel.
     */
    var channel: String = "files:scan"
    //endregion

    //region private function
    /**
     * Set un nom au fichier temporaire
     */
    private fun createFile(context: Context) {
        // File names depend on millis alone, so two calls in the same millisecond would share a
        // name.
        time = System.currentTimeMillis()

        val file =
            File(PathFile.getSinImoTempFolder(context))

        // The temp folder is created on demand; the result of mkdirs is not checked.
        if (!file.exists()) {
            file.mkdirs()
        }
        mFileTemp = File(file, TEMP_PHOTO_FILE_NAME.replace("{id}", time.toString()))
    }
    //endregion

    //region public function
    /**
     * permet d'appeler l'appareil photo du téléphone
     *                  et de saisir une image
     * @param context: Activity
     */
    fun takePicture(context: Activity) {
        // A fresh file is created for every photo, so earlier captures in the same session are not
        // overwritten.
        createFile(context)
        val file: Optional<File> = Optional.fromNullable(mFileTemp)
        if (file.isPresent) {
            FileManager.takePicture(
                context,
                REQUEST_CODE_TAKE_PICTURE,
                file.get()
            )
        } else {
            Toast.makeText(
                context,
                "impossible d'ouvrir l'appareil photo",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * permet d'appeler la galerie et de prendre une image
     *                  et de la saisir
     * @param context: Activity
     */
    fun openGallery(context: Activity) {
        // Also prepares a temp file, although this method only launches the picker and writes
        // nothing to it.
        createFile(context)
        FileManager.openGallery(context, "image/*", REQUEST_CODE_GALLERY)
    }

    /**
     * Used for the import choice; unlike the image paths, it creates no temp file.
     */
    private fun openGalleryForPdf(context: Activity) {
        FileManager.openOtherFiles(
            context,
            REQUEST_CODE_SELECT_PDF
        )
    }

    /**
     * Initialise OpenCV puis propose de scanner
     * ou d'importer un document
     * @param context: Activity
     */
    fun scan(context: Activity, uuid: String?, _channel: String?, title: String?) {
        // A null uuid gets a generated "pdf_<millis>.pdf" name. An empty string, which
        // processScanning passes for a missing key, is kept as it is.
        uuid_name = uuid ?: ("pdf_" + System.currentTimeMillis() + ".pdf")
        file_title = title ?: ""
        // Only null keeps the previous channel. An empty string replaces it, and channelFromExtra
        // later maps that to "files:scan".
        channel = _channel ?: channel
        Timber.d("import channel $channel")

        val loaderCallback =
            object : BaseLoaderCallback(context.applicationContext) {
                override fun onManagerConnected(status: Int) {
                    when (status) {
                        LoaderCallbackInterface.SUCCESS -> {
                            showScanOrImportDialog(context)

                        }
                        else -> super.onManagerConnected(status)
                    }
                }
            }

        // initDebug tries OpenCV libraries bundled with the app. If that fails, the async loader
        // connects to the OpenCV Manager and calls back later.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(
                OpenCVLoader.OPENCV_VERSION_3_4_0,
                context.applicationContext,
                loaderCallback
            )
        } else {
            // Called directly when OpenCV is already loaded, so the dialog appears synchronously.
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }

    }

    /**
     * Affiche une boite de dialogue
     * avec 2 choix :
     *  - Photographier pour scanner
     *  - Importer des fichiers
     */
    fun showScanOrImportDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_add_files)
            .setNeutralButton(R.string.cancel) { d, _ -> d.dismiss() }
            .setNegativeButton(R.string.dialog_scan_docs) { d, _ ->
                d.dismiss()
                showScanDialog(activity)
            }
            .setPositiveButton(R.string.dialog_import_file) { d, _ ->
                d.dismiss()
                openGalleryForPdf(activity)
            }.show()
    }

    /**
     * ouvre la boite de dialogue
     * des choix scanner un document
     * @param context: Activity
     */
    private fun showScanDialog(context: Activity) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_scan_docs)
            .setNeutralButton(R.string.cancel) { d, _ ->
                imagesPath.clear()
                mFileTemp = null
                d.dismiss()
            }
            .setNegativeButton(R.string.select_picture) { d, _ ->
                d.dismiss()
                openGallery(context)
            }
            .setPositiveButton(R.string.take_photo) { d, _ ->
                d.dismiss()
                takePicture(context)
            }
            .setOnCancelListener {
                imagesPath.clear()
                mFileTemp = null
            }
            .show()
    }

    fun postMessage(
        context: Activity,
        success: Boolean,
        title: String,
        path: String,
        cache: Boolean,
        channel: String,
        newUuid: String? = null,
    ) {
        // Caching happens before the response is built, so the file is registered for upload
        // before listeners react.
        if (cache) cacheFile(context, path)

        val intent = createIntentResponse(context, success, title, path, channel, newUuid)

        val response = IntentResponse(
            Activity.RESULT_OK,
            PdfManager.REQUEST_CODE_OPEN_PDF,
            intent
        )

        // The result code is always RESULT_OK. Success or failure travels only inside the message
        // string that createIntentResponse puts in the extra.
        EventBus.getDefault().post(response)
    }

    private fun cacheFile(context: Activity, path: String) {
        // A blank uuid_name falls back to the file's name; for example, path "/a/b/doc.pdf" gives
        // "doc.pdf". The same value is used as both the identifier and the name argument.
        val uuid = uuid_name
            .let {
                if (it.isBlank()) null else it
            } ?: File(path).name
        CacheFileManager.saveCachePath(uuid, path)
        Timber.d("cache file $uuid path $path")
        CacheFileManager.addFileToUploadingList(
            context,
            uuid, path, uuid
        )
    }

    private fun createIntentResponse(
        context: Activity,
        success: Boolean,
        title: String,
        uri: String,
        channel: String,
        newUuid: String? = null,
    ): Intent {
        val intent = Intent()
        intent.putExtra("extra_pdf_channel", channel)
        val responseString = if (success) {
            // newUuid wins over uuid_name when it is non-null. An empty newUuid is not skipped in
            // favour of uuid_name; it leads to a generated "pdf_<millis>.pdf" identifier.
            val safe_uuid = if (TextUtils.isEmpty(newUuid ?: uuid_name)) {
                "pdf_" + System.currentTimeMillis() + ".pdf"
            } else {
                newUuid ?: uuid_name
            }

            val responseData = PdfResponse(
                identifier = safe_uuid,
                title = title,
                size = File(uri).length()
            )
            SinImoUtils.dataToMessage(true, responseData)
        } else {
            SinImoUtils.dataToMessage(false, context.getString(R.string.pdf_not_saved))
        }
        intent.putExtra("extra_pdf_response", responseString)
        return intent
    }

    /**
     * Affiche une boite de dialogue
     * demandant à continuer le scan
     * avec 3 choix :
     *  - Créer le PDF
     *  - Choisir une image
     *  - Prendre une photo
     * @param context: Activity
     */
    fun showContinueDialog(context: Activity) {
        AlertDialog.Builder(context)
            .setMessage(R.string.dialog_scan_continue)
            .setNeutralButton(R.string.create_pdf) { _, _ ->
                CreatingPdf(context, imagesPath) { path ->
                    imagesPath.clear()
                    // Runs after CreatingPdf has produced the PDF. The image list is cleared
                    // first, then the PDF opens with the save-only button set and the current uuid
                    // and channel.
                    PdfManager.openPdfByPath(
                        context,
                        path,
                        buttonsAfterScan,
                        uuid_name,
                        channel,
                        "",
                        false,
                    )
                }.execute(uuid_name)
            }
            .setNegativeButton(R.string.select_picture) { _, _ ->
                openGallery(context)
            }
            .setPositiveButton(R.string.take_photo) { _, _ ->
                takePicture(context)
            }
            .setOnCancelListener {
                // Back-press cancels the session as well, dropping collected images and the temp
                // file reference.
                imagesPath.clear()
                mFileTemp = null
            }
            .show()
    }

    /**
     * Rebuilt on every access, and always yields [{"action":"save"}].
     */
    internal val buttonsAfterScan: String
        get() {
            val jsonArray = JSONArray()
            val jsonObject = JSONObject()
            jsonObject.put("action", "save")
            jsonArray.put(jsonObject)
            return jsonArray.toString()
        }

    fun processScanning(context: Activity, json: String?) {
        // An empty or null json leaves all three values null, so scan falls back to a generated
        // name and the previous channel.
        Timber.e("Debu scan dans le process, le json est vide ? " + TextUtils.isEmpty(json))
        var uuid: String? = null
        var channel: String? = null
        var title: String? = null
        if (!TextUtils.isEmpty(json)) {
            // Invalid JSON makes the JSONObject constructor throw JSONException, which is not
            // caught here.
            val jsonObject = JSONObject(json)
            // optString returns "" for a missing key, so absent fields reach scan as empty
            // strings, not null.
            uuid = jsonObject.optString("identifier", "")
            channel = jsonObject.optString("channel", "")
            title = jsonObject.optString("title", "")
        }
        scan(context, uuid, channel, title)
    }

    val channelFromExtra: String
        get() {
            val extraChannel = channel
            // An empty channel, such as one set from JSON without a "channel" key, is reported as
            // "files:scan".
            if (TextUtils.isEmpty(extraChannel)) {
                return "files:scan"
            }
            Timber.d("channel $extraChannel")
            return extraChannel
        }
    //endregion
}
