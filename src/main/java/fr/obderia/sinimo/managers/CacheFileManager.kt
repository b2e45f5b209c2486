/*
 * Keeps a disk cache of downloaded files, indexed by Realm CacheFileObject records that hold an
 * id, path, date, size and temp flag. Files arrive in one of two ways: cacheFiles queues
 * DownloadData records and starts DownloadFileService, or downloadSynchronous streams a response
 * body to disk through saveStream and records it with saveCachePath. Before queuing, checkMemory
 * evicts the entries with the oldest dates until the requested space fits under a cap taken from
 * preferences or from 90% of usable space. checkFileInCache both looks up a path and drops records
 * whose file has vanished. Sharing, upload queueing and DownloadManager request bookkeeping are
 * also handled here.
 */
package fr.obderia.sinimo.managers

import fr.obderia.sinimo.api.AppFilesRetrofit
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.querySorted
import com.vicpin.krealmextensions.save

import fi.iki.elonen.NanoHTTPD

import fr.obderia.sinimo.R
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.services.DownloadFileService
import fr.obderia.sinimo.api.services.UploadService
import fr.obderia.sinimo.api.services.data.DownloadData
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.managers.data.CacheFileObject
import fr.obderia.sinimo.managers.data.CachedRequest
import fr.obderia.sinimo.managers.data.CodeErrorItem
import fr.obderia.sinimo.managers.data.WebCacheFile
import fr.obderia.sinimo.utils.PathFile

import io.realm.Sort

import java.io.File
import java.io.InputStream

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

object CacheFileManager {

    private const val TAG = "CacheFileManager"
    const val PREFS_MAX_SPACE = "prefs_max_space"

    /**
     * Computed as an Int, 3 * 60 * 1000 = 180000, and then widened to Long.
     */
    const val requestTimeOut = (3 * 60 * 1000).toLong()

    /**
     * A missing record yields an empty string, and callers test the result with TextUtils.isEmpty,
     * so empty means not cached.
     */
    private fun loadCachePath(id: String): String {
        return CacheFileObject().queryFirst {
            equalTo("id", id)
        }?.path ?: ""
    }

    fun getCacheItemByPath(path: String): CacheFileObject? {
        return CacheFileObject().queryFirst {
            equalTo("path", path)
        }
    }

    /**
     * Refreshing the date moves the entry to the end of checkMemory's ascending date order, which
     * delays its eviction. An unknown id does nothing.
     */
    private fun updateCache(id: String) {
        CacheFileObject().queryFirst {
            equalTo("id", id)
        }?.let {
            it.date = System.currentTimeMillis()
            it.save()
        }
    }

    /**
     * The size is read from disk at call time, and File.length gives 0 for a missing file. The
     * WebCacheFile event is posted only when notify is true.
     */
    fun saveCachePath(
        fileId: String, path: String, notify: Boolean = false,
        isTemp: Boolean = false, title: String? = "", channel: String = ""
    ) {
        val size = File(path).length()
        val date = System.currentTimeMillis()

        CacheFileObject(fileId, path, date, size, isTemp).save()

        if (notify) {
            EventBus.getDefault().post(WebCacheFile(channel, fileId, title, size))
        }
    }

    private fun deletePathFromCache(id: String) {
        return CacheFileObject().delete {
            equalTo("id", id)
        }
    }

    /**
     * A dataSpace of 0 means an estimate of 5 MB per id, so 3 ids reserve 15,000,000 bytes. Space
     * is cleared for every id, including ones already cached. Each uncached id saves a
     * DownloadData record and starts the service once. Cached ids only get a fresh date, and empty
     * ids are skipped.
     */
    fun cacheFiles(context: Context, files: List<String>, dataSpace: Long = 0) {
        if (dataSpace == 0L) {
            checkMemory(context, files.size * 5 * 1000000L) // Assuming that the average weight of a file is 5 MB
        } else {
            checkMemory(context, dataSpace)
        }
        for (id in files) {
            if (!TextUtils.isEmpty(id)) {
                if (TextUtils.isEmpty(checkFileInCache(id))) {
                    DownloadData(id).save()
                    downloadFiles(context)
                } else {
                    updateCache(id)
                }
            } else {
                Timber.d("list empty")
            }
        }
    }

    /**
     * Downloads run one after another, and only the last id's result is returned, so an earlier
     * error is lost when a later download succeeds. An empty list returns null.
     */
    suspend fun downloadSynchronous(context: Context, ids: List<String>): CodeErrorItem? {
        var code: CodeErrorItem? = null
        for (id in ids) {
            code = downloadSynchronous(context, id)
        }
        return code
    }


    /**
     * An empty or unrecognised MIME type falls back to "pdf". For example, "image/png" gives
     * "png".
     */
    fun getExtensionFromMimeType(mimeType: String): String {
        Log.d(TAG, "download mimeType $mimeType")
        if (TextUtils.isEmpty(mimeType)) {
            return "pdf"
        } else {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            return extension ?: "pdf"
        }
    }

    private fun checkMemory(context: Context, dataSpace: Long) {
        val folder = File(PathFile.getSinImoFilesFolder(context))
        if (folder.exists()) {
            val freeSpace = folder.freeSpace
            // Only the lengths of direct children are summed, and a null listing counts as 0.
            val usedSpace = folder.listFiles()?.sumOf { it.length() } ?: 0L
            var availableSpace = getMaxSpaceAllowed(context)
            // The cap is limited to what the disk could actually hold. Example: a cap of 1000 MB,
            // 50 MB free and 900 MB used gives min(1000, 950) = 950, so 50 MB is usable.
            availableSpace = min(availableSpace, freeSpace + usedSpace)
            val usableSpace = availableSpace - usedSpace
            // Continuing the example, a request of 200 MB gives memoryToClean = 150. When usable
            // space exactly equals the request, memoryToClean is 0 and the loop below never runs.
            if (usableSpace <= dataSpace) {
                val memoryToClean = dataSpace - usableSpace
                val objectsFiles =
                    CacheFileObject().querySorted("date", Sort.ASCENDING)


                var counter: Long = 0
                var index = 0
                // Cached entries are evicted oldest first, each removing both the file and its
                // record, until the summed recorded sizes reach memoryToClean or none is left.
                while (counter < memoryToClean && index < objectsFiles.size) {
                    counter += objectsFiles[index]!!.size
                    val file = File(objectsFiles[index]!!.path!!)
                    if (file.exists()) {
                        file.delete()
                    }
                    deletePathFromCache(objectsFiles[index++]!!.id)
                }
            }
        }
    }

    /**
     * A stored preference wins. Otherwise the default is 90% of usable space (10 GB usable gives 9
     * GB), or 1,000,000,000 bytes when the folder does not exist.
     */
    fun getMaxSpaceAllowed(context: Context): Long {
        val folder = File(PathFile.getSinImoFilesFolder(context))
        val spaceAllowed: Long = if (folder.exists()) {
            val freeSpace = folder.usableSpace
            (freeSpace - (0.1 * freeSpace)).toLong()
        } else {
            1000000000L
        }
        return Prefs.getLong(PREFS_MAX_SPACE, spaceAllowed)
    }

    /**
     * Uses the same 90% rule as getMaxSpaceAllowed, but ignores the preference and returns 0 when
     * the folder is absent.
     */
    fun getUsableSpace(context: Context): Long {
        val folder = File(PathFile.getSinImoFilesFolder(context))
        return if (folder.exists()) {
            val freeSpace = folder.usableSpace
            (freeSpace - (0.1 * freeSpace)).toLong()
        } else {
            0L
        }
    }

    /**
     * A path is returned only if its file still exists. Otherwise the stale record is deleted, so
     * the next lookup for that id also returns empty.
     */
    fun checkFileInCache(fileId: String): String {
        val path = loadCachePath(fileId)
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)

            if (file.exists()) {
                return path
            } else {
                deletePathFromCache(fileId)
            }
        }
        return ""
    }

    suspend fun downloadSynchronous(
        context: Context,
        fileId: String,
        title: String? = null,
        notify: Boolean = false,
        isTemp: Boolean = false ): CodeErrorItem? {
            // On success, the body is written to disk and null is returned. On failure, the
            // returned CodeErrorItem prefers nxErrorCode and nxErrorMessage over the HTTP code and
            // error text.
            val response = RestFileManager.downloadFile(UserManager.getJWT(), fileId)
            val item = response.item
            return if (response.isSuccessful && item != null) {
                Timber.d("Merge - downloading $fileId")
                // The first Content-Type value chooses the file extension, and a missing header
                // means an empty MIME type, which becomes "pdf".
                saveStream(context, fileId, item.byteStream(),
                    response.headers?.get("Content-Type")?.first() ?: "",
                    title, notify, isTemp)
                null
            } else {
                Timber.d("Merge - downloading error $fileId  ${response.nxErrorCode
                    ?: response.httpResponseCode.toLong()}")
                CodeErrorItem(
                  response.nxErrorCode ?: response.httpResponseCode.toLong(),
                  response.nxErrorMessage ?: response.httpResponseError ?: ""
                )
            }
    }

    /**
     * Cache lookup and sharing run on the main thread, and only the download moves to
     * Dispatchers.Default.
     */
    fun sharePdf(context: Context, fileId: String) {
        GlobalScope.launch(Dispatchers.Main) {
            var path: String? = checkFileInCache(fileId)

            if (TextUtils.isEmpty(path)) {
                val url = getFileUrlWithId(fileId)


                val error = withContext(Dispatchers.Default) {
                    // The URL is passed in the title slot. Title only reaches an event when notify
                    // is true, and notify is false here.
                    downloadSynchronous(context, fileId, url)
                }
                if (error != null) {
                    // The error code is logged as a NanoHTTPD status, and sharing stops.
                    Log.d(TAG,"status share : ${NanoHTTPD.Response.Status.lookup(error.code.toInt())}")
                    return@launch
                }

                // saveStream returns the id rather than the path, so the path is read back from
                // the cache record.
                path = checkFileInCache(fileId)
            }

            if (!TextUtils.isEmpty(path)) {
                sharePdfByPath(context, path)
            }
        }
    }

    private fun saveStream(
            context: Context,
            fileId: String,
            input: InputStream,
            mimeType: String,
            title: String? = null,
            notify: Boolean = false,
            isTemp: Boolean = false,
            channel: String = ""
    ): String {
        val path = "${PathFile.getSinImoFilesFolder(context)}/$fileId"
        Log.d(TAG, "save $path\nfileId $fileId")

        val extension = getExtensionFromMimeType(mimeType)
        // The extension is appended unless the id already carries it: "abc" with application/pdf
        // becomes "abc.pdf", while "abc.pdf" stays unchanged.
        val finalPath = if (fileId.endsWith(".$extension")) path else "$path.$extension"
        File(finalPath).copyInputStreamToFile(input)

        // The record is saved only after the file is written, so its size reflects the written
        // content. The id is returned, not the path.
        saveCachePath(fileId, finalPath, notify, isTemp, title, channel)
        return fileId
    }

    private fun sharePdfByPath(context: Context, path: String?) {
        val file = File(path)
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "application/pdf"
            try {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FileProvider.getUriForFile throws IllegalArgumentException when no provider with
                // the authority packageName + ".provider" covers the file. The catch turns that
                // into a toast.
                val uri = FileProvider.getUriForFile(context,
                        context.applicationContext.packageName + ".provider", file)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_pdf)))
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Error: Cannot open or share created PDF report.", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Error: The file cannot be found.", Toast.LENGTH_SHORT).show()
        }
    }


    fun getFileUrlWithId(id: String): String {
        // Retrofit requires a base URL that ends in "/", so the id is appended directly as the
        // last path segment.
        return "${AppFilesRetrofit.getInstance().getRetrofit().baseUrl()}$id"
    }

    /**
     * Returns the COLUMN_STATUS value for the DownloadManager row, or -1 when no row matches the
     * id.
     */
    private fun getStatus(context: Context, downloadId: Long): Int {
        val downloadManager = context
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = cursor.getInt(columnIndex)
            cursor.close()
            Log.i("DOWNLOAD_STATUS", status.toString())
            return status
        }
        Log.i("AUTOMATION_DOWNLOAD", "DEFAULT")
        return -1
    }

    /**
     * On STATUS_SUCCESSFUL, the request record is removed and the file at folder/title is cached
     * with the title as its id. Any other status is stored on the matching request, if one exists.
     */
    fun updateCachedRequest(context: Context, refId: Long, status: Int, title: String) {
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            CachedRequest().delete {
                equalTo("refId", refId)
            }
            Log.d(TAG, "title $title, path ${context.getCachedFilePath(title)}")
            saveCachePath(title, context.getCachedFilePath(title))
        } else {
            CachedRequest().queryFirst {
                equalTo("refId", refId)
            }?.let {
                it.status = status
                it.save()
            }
        }
    }

    /**
     * Unlike saveStream, this path gets no extension appended.
     */
    private fun Context.getCachedFilePath(id: String): String {
        return "${PathFile.getSinImoFilesFolder(this)}${File.separator}$id"
    }

    fun addFileToUploadingList(context: Context, id: String, path: String, fileName: String) {
        // The upload record is persisted first, and then UploadService is started.
        UploadData(id, path, fileName).save()
        uploadFiles(context)
    }

    fun uploadFiles(context: Context) {
        context.startService(Intent(context, UploadService::class.java))
    }

    /**
     * cacheFiles calls this once for each newly queued id.
     */
    private fun downloadFiles(context: Context) {
        context.startService(Intent(context, DownloadFileService::class.java))
    }
}
