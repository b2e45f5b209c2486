/*
 * Shared static helpers: job tag builders, error text lookup by code, temp folder cleanup, JWT
 * payload decoding, an access check that may raise a blocking dialog, MIME type resolution and zip
 * extraction of the bundled build.zip asset. The access check reads UserManager's stored token,
 * decodes it with getObjectFromJwt and only then decides whether to show a dialog.
 * extractDefaultDist opens the asset and hands the stream to extract, which writes the entries
 * under the destination folder.
 */
package fr.obderia.sinimo.utils

import android.content.Context
import android.content.res.Resources
import android.util.Base64
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.vicpin.krealmextensions.delete
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.CacheFileObject
import fr.obderia.sinimo.managers.data.JsonJWT
import fr.obderia.sinimo.managers.data.MessageObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class SinImoUtils {

    companion object {

        data class Data(val data: String)

        const val PREFS_JWT = "SinImoUtils.prefs.jwt"

        const val GetCacheJobTAG = "GetCacheTag"
        const val GetClientDataJobTAG = "GetClientData{table}Job"
        const val GetClientCreditJobTAG = "GetClientCreditJob{clientId}Job"
        const val PostMeJobTAG = "PostMeTag"
        const val GetFormJobTAG = "GetFormTag"
        const val PostClientDataJobTAG = "PostClientData{table}{Id}Job"
        const val GetTableDefinitionJobTAG = "GetTableDefinitionJob"
        const val GetUserInfoJobTAG = "GetUserInfoTag"
        const val GetClientJobTAG = "GetClientJob{clientId}Job"
        const val GetAppClientJobTAG = "GetAppClientJob{clientId}Job"

        /**
         * Fills the placeholders and appends the current time, so each call gives a distinct tag:
         * table "client" and id "12" give "PostClientDataclient12Job_" followed by the
         * milliseconds. The get-data variant has no timestamp, so one table always maps to one
         * tag.
         */
        fun getPostDataJobTag(table: String, id: String) = PostClientDataJobTAG.replace("{table}", table).replace("{Id}", id) + "_" + System.currentTimeMillis()
        fun getGetDataJobTag(table: String) = GetClientDataJobTAG.replace("{table}", table)

        private const val TAG = "SinImoUtils"

        /**
         * The value is in density-independent pixels, not physical pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val configuration = context.resources.configuration
            return configuration.screenWidthDp
        }

        fun <T> dataToMessage(success: Boolean, data: T): String {
            Timber.d("DeviceToWebview data $data")
            val message = MessageObject(success, data)
            return Gson().toJson(message)
        }

        /**
         * Builds a name like "error_404" and resolves it at runtime; getIdentifier returns 0 for
         * an unknown name, so getString throws and the default text is used. A code of -1 skips
         * the lookup.
         */
        fun getStringErrorByCode(context: Context, code: Int): String {
            return if (code != -1) {
                val name = context.packageName
                try {
                    context.getString(context.resources.getIdentifier("error_$code", "string", name))
                } catch (e: Resources.NotFoundException) {
                    context.getString(R.string.error_default)
                }
            } else
                context.getString(R.string.error_default)
        }

        /**
         * Leaves an empty temp folder behind and also deletes the stored CacheFileObject records
         * flagged isTemp, so files and records stay in step.
         */
        fun clearTemp(context: Context) {
            val folder = File(PathFile.getSinImoTempFolder(context))
            if (folder.exists())
                deleteRecursive(folder)
            folder.mkdirs()
            CacheFileObject().delete {
                equalTo("isTemp", true)
            }
        }

        fun clearFolder(path: String) {
            val folder = File(path)
            if (folder.exists())
                deleteRecursive(folder)
        }

        private fun deleteRecursive(fileOrDirectory: File) {
            if (fileOrDirectory.isDirectory)
                fileOrDirectory.deleteRecursively()
            fileOrDirectory.delete()
        }

        fun getObjectFromJwt(jwt: String): JsonJWT {
            val parts = jwt.split(".")
            // Only the second dot-separated segment, the payload, is decoded from base64url. A token
            // with no dot throws an index error here.
            return Gson().fromJson(String(Base64.decode(parts[1], Base64.URL_SAFE)), JsonJWT::class.java)
        }

        /**
         * An empty token gives false without decoding; otherwise the payload's access_granted flag
         * decides.
         */
        private fun checkJwtAccessGranted(): Boolean {
            val jwt = UserManager.getJWT()
            var accessAllowed = false
            if (jwt.isNotEmpty()) {
                val data = getObjectFromJwt(jwt)
                accessAllowed = data.access_granted
            }
            return accessAllowed
        }

        /**
         * The result is known before any dialog appears. When access is denied, a non-cancelable
         * dialog is shown on the main thread and the function returns right after show(), without
         * waiting; callback runs only when OK is pressed.
         */
        suspend fun Context.checkAccessGranted(callback: (() -> Unit)? = null): Boolean {
            return checkJwtAccessGranted().also {
                if (!it)
                    withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@checkAccessGranted).setCancelable(false)
                        .setTitle(R.string.access_not_granted_title)
                        .setMessage(R.string.access_not_granted_message)
                        .setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            callback?.invoke()
                        }
                        .show()
                    }
            }
        }

        /**
         * "fonts/app.woff2" resolves to "font/woff2"; a URL with no usable extension ends up as an
         * empty string.
         */
        fun getMimeType(url: String): String {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            return extension?.let { getMimeTypeFromExtension(it) } ?: ""
        }

        /**
         * These fixed entries override the platform table, so .map files are served as JavaScript;
         * other extensions fall back to MimeTypeMap, and an unknown one gives an empty string.
         */
        fun getMimeTypeFromExtension(extension: String): String {
            return when(extension) {
                "ttf" -> "font/ttf"
                "eot" -> "font/eot"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "otf" -> "font/otf"
                "js" -> "application/javascript"
                "map" -> "application/javascript"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
            }
        }

        fun extractDefaultDist(context: Context, destPath: String) {
            context.assets.open("build.zip").use { inputStream ->
                extract(ZipInputStream(inputStream), destPath)
            }
        }

        /**
         * The caller's stream is read to its end but not closed here. An IOException is printed
         * and rethrown, which stops the loop and leaves already written files on disk.
         */
        fun extract(zipInputStream: ZipInputStream, folder: String) {
            val bufferSize = 2048
            val dest = if (folder.endsWith("/")) folder else "$folder${File.separator}"
            val destCanonical = File(dest).canonicalPath
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                // Skip entries whose path would leave the destination folder
                val entryCanonical = File("$dest${zipEntry.name}").canonicalPath
                // The separator suffix keeps a sibling such as "dist2" from passing as a child of
                // "dist"; an entry "../x" resolves beside the folder and is skipped.
                if (entryCanonical != destCanonical && !entryCanonical.startsWith(destCanonical + File.separator)) {
                    zipEntry = zipInputStream.nextEntry
                    continue
                }
                if (zipEntry.isDirectory) {
                    File("$dest${zipEntry.name}").mkdirs()
                } else {
                    val data = ByteArray(bufferSize)
                    try {
                        // File entries create their parent folders themselves, so they work even
                        // when the archive has no directory entry for them.
                        File("$dest${zipEntry.name}").parentFile?.mkdirs()
                        val fos = FileOutputStream("$dest${zipEntry.name}")
                        BufferedOutputStream(fos, bufferSize).use { bos ->
                            var count = zipInputStream.read(data, 0, bufferSize)
                            while (count != -1) {
                                bos.write(data, 0, count)
                                count = zipInputStream.read(data, 0, bufferSize)
                            }
                            bos.flush()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw e
                    }
                }
                zipEntry = zipInputStream.nextEntry
            }
        }

        /**
         * false maps to GONE, not INVISIBLE, so the hidden view takes no layout space.
         */
        fun getVisibilityFromBoolean(isVisible: Boolean) = if (isVisible) View.VISIBLE else View.GONE

    }
}
