package fr.obderia.sinimo.scan

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import fr.obderia.sinimo.utils.PathFile

import java.io.File
import java.io.FileNotFoundException

/**
 * Lets the camera write the photo into the app's temp folder when no external storage is mounted.
 * [CONTENT_URI] is the temp photo; a file name appended to it names another file of the temp folder.
 */
class InternalStorageContentProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = uri.lastPathSegment ?: TEMP_PHOTO_FILE_NAME
        val ctx = context ?: throw FileNotFoundException(uri.toString())
        val folder = File(PathFile.getSinImoTempFolder(ctx))
        val file = File(folder, name).canonicalFile
        // Names that would leave the temp folder are refused.
        if (file.parentFile != folder.canonicalFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String = "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "fr.obderia.sinimo.scan.InternalStorageContentProvider"
        const val TEMP_PHOTO_FILE_NAME = "temp_photo.jpg"
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/")
    }
}
