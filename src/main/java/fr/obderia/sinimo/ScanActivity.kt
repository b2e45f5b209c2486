/*
 * Lets the user collect images from the camera or the gallery, crop each one, and turn the
 * collected images into a PDF. Each capture begins with createFile, which sets mFileTemp to a new
 * timestamped PNG path in the temp folder. The camera writes straight into that file, while a
 * gallery pick is copied into it in onActivityResult. Both then open CropImage on the same file.
 * Only when the crop returns OK is the path added to imagesPath and shown. createPdf asks for a
 * name and hands the collected paths to CreatingPdf. Every result handler reads whichever file the
 * latest createFile chose.
 */
package fr.obderia.sinimo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input

import fr.obderia.sinimo.scan.CreatingPdf
import fr.obderia.sinimo.scan.CropImage
import fr.obderia.sinimo.scan.InternalStorageContentProvider
import fr.obderia.sinimo.utils.PathFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.opencv.android.OpenCVLoader

import timber.log.Timber

/**
 * Main activity to scan paper and create a Pdf file from those scanned papers
 */
class ScanActivity : Activity() {
    private var mImageView: ImageView? = null
    private var mFileTemp: File? = null
    private var time: Long = 0

    /**
     * Paths of cropped images in the order they were added. The list only grows, and createPdf
     * passes it whole to CreatingPdf.
     */
    private val imagesPath = mutableListOf<String>()

    companion object {
        const val TAG = "ScanActivity"
        const val TEMP_PHOTO_FILE_NAME = "{id}.PNG"
        const val REQUEST_CODE_GALLERY = 0x1
        const val REQUEST_CODE_TAKE_PICTURE = 0x2
        const val REQUEST_CODE_CROP_IMAGE = 0x3

        // Runs once when the class is first initialized, so OpenCV is loaded before any
        // ScanActivity instance is created.
        init {
            OpenCVLoader.initDebug()
        }

        @Throws(IOException::class)
        fun copyStream(input: InputStream?, output: OutputStream) {
            val buffer = ByteArray(1024)
            var len: Int
            while (input!!.read(buffer).also { len = it } != -1) {
                output.write(buffer, 0, len)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.gallery).setOnClickListener(View.OnClickListener { view: View? -> openGallery() })
        findViewById<View>(R.id.take_picture).setOnClickListener { view: View? -> takePicture(this) }
        mImageView = findViewById(R.id.image)
    }

    private fun createFile(context: Context) {
        time = System.currentTimeMillis()
        val tempFolder = File(PathFile.getSinImoTempFolder(context))
        if (!tempFolder.exists()) {
            tempFolder.mkdirs()
        }
        // A time of 1234 gives the file name 1234.PNG. Each call picks a new path and drops the
        // reference to the previous one.
        mFileTemp = File(tempFolder, TEMP_PHOTO_FILE_NAME.replace("{id}", "" + time))
    }

    private fun takePicture(context: Context) {
        createFile(context)
        val takePictureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        try {
            // check if the SDCARD is mounted
            val uri: Uri
            // Uses a FileProvider URI when external storage is mounted, else the internal
            // provider's content URI with the file name appended. Either way the camera writes
            // into mFileTemp.
            uri = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".my.package.name.provider",
                        mFileTemp!!)
            } else {
                Uri.withAppendedPath(InternalStorageContentProvider.CONTENT_URI, mFileTemp!!.name)
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            takePictureIntent.putExtra("return-data", true)
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE)
        } catch (e: ActivityNotFoundException) {
            Timber.e("cannot take picture $e")
        }
    }

    private fun openGallery() {
        createFile(this)
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY)
    }

    private fun startCropImage() {
        val intent = Intent(this, CropImage::class.java)
        intent.putExtra("image-path", mFileTemp!!.path)
        intent.putExtra("scale", true)
        intent.putExtra("aspectX", 0)
        intent.putExtra("aspectY", 0)
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE)
    }

    fun createPdf(v: View?) {
        MaterialDialog(this)
                .title(text = "Creating PDF")
                .message(text = "Enter file name")
                .input { dialog, text: CharSequence ->
                    Timber.v(
                            "images size %s",
                            imagesPath.size)
                    dialog.dismiss()
                    if (imagesPath.isNotEmpty()) {
                        // The trim predicate strips every char up to and including space, so
                        // whitespace-only names are rejected. The dialog is already dismissed, so
                        // the user must open it again.
                        if (text.toString().trim { it <= ' ' } == "") {
                            Toast.makeText(
                                    this@ScanActivity,
                                    "The name can't be empty",
                                    Toast.LENGTH_SHORT).show()
                            return@input
                        }
                        val pdfName = text.toString()
                        // The file name reaches CreatingPdf through execute. The completion
                        // callback does nothing.
                        CreatingPdf(this@ScanActivity, imagesPath) {
                        }.execute(pdfName)
                    } else {
                        Toast.makeText(
                                this@ScanActivity,
                                "The folder doesn't contain any images",
                                Toast.LENGTH_SHORT)
                                .show()
                    }
                }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored. A cancelled crop therefore never adds its
        // image.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_GALLERY -> try {
                // Copies the picked content into mFileTemp before cropping. Any failure, including
                // a null URI, is logged and the crop is skipped.
                contentResolver.openInputStream(data!!.data!!).use { inputStream ->
                    FileOutputStream(mFileTemp).use { fileOutputStream -> copyStream(inputStream, fileOutputStream) }
                }
                startCropImage()
            } catch (e: Exception) {
                Timber.e("Error while creating temp file%s", e.message)
            }
            // The camera has already written to mFileTemp through EXTRA_OUTPUT, so cropping can
            // start at once.
            REQUEST_CODE_TAKE_PICTURE -> startCropImage()
            REQUEST_CODE_CROP_IMAGE -> {
                // The path is recorded only after a successful crop, so imagesPath holds cropped
                // files only.
                imagesPath.add(mFileTemp!!.path)
                val options = BitmapFactory.decodeFile(mFileTemp!!.path)
                mImageView!!.setImageBitmap(options)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
