/*
 * Wraps the file endpoints of a remote API: each call writes the caller's jwt into the header map
 * handed over by the parent's callApi or callSynchApi, then executes the matching
 * RetrofitFilesService request. Uploads send a multipart part whose MIME type comes from the file
 * extension, and the size check reads Content-Length from the response headers. Blocking calls are
 * either exposed as is or moved onto Dispatchers.IO.
 */
package fr.obderia.sinimo.api

import fr.obderia.nxapi.NxResult
import fr.obderia.nxapi.RestManagerParent
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.api.interface_.RetrofitFilesService
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

object RestFileManager : RestManagerParent(AppFilesRetrofit.getInstance()) {

    fun getCache(jwt: String, space: Long) = callSynchApi(RetrofitFilesService::class.java) { headers, retrofitService ->
        headers["jwt"] = jwt
        retrofitService.getCache(headers, space).execute()
    }


    suspend fun postUploadFile(jwt: String, file: File, id: String): NxResult<ApiSuccess> {
        Timber.d("file ${file.name} ${file.path}")
        val mimeType = getMimeTypeFromName(file.name)
        val fileRequestBody = file
            .asRequestBody(mimeType.toMediaTypeOrNull())

        // A blank id, such as "" or "  ", falls back to the local file name as the part's
        // filename; otherwise id is used.
        val filePart =
            MultipartBody.Part.createFormData("file", id.ifBlank { null } ?: file.name, fileRequestBody)

        return callApi(RetrofitFilesService::class.java) { headers, service ->
            headers["jwt"] = jwt
            // Content-Type is dropped from the shared headers so it cannot stand in for the
            // multipart body's own type.
            headers.remove("Content-Type")
            service.uploadFile(headers, filePart).execute()
        }
    }

    private fun getMimeTypeFromName(filename: String): String {
        // The text after the last dot is the extension: "report.tar.gz" gives "gz", a name with no
        // dot gives the whole name, and a trailing dot gives an empty extension.
        val split = filename.split(".")
        val extension = split.last()
        return SinImoUtils.getMimeTypeFromExtension(extension)
    }

    // Returns the remote file size taken from Content-Length, or 0 when unavailable.
    suspend fun checkIfFileExists(jwt: String, fileId: String): Int {
        val file = callApi(RetrofitFilesService::class.java) { headers, service ->
            headers["jwt"] = jwt
            service.checkIfFileExists(headers, fileId).execute()
        }
        var contentSize = 0
        if (file.isSuccessful) {
            val headers = file.headers
            headers?.let {
                // Only the first Content-Length value counts; a missing header keeps 0.
                contentSize = it["Content-Length"]?.first()?.toInt() ?: 0
            }
        }
        return contentSize
    }

    /**
     * Unlike downloadFile, this is not moved to Dispatchers.IO, so it runs on whichever thread
     * calls it.
     */
    fun downloadSynchFile(jwt: String, fileId: String) =
        callSynchApi(RetrofitFilesService::class.java) { headers, service ->
            headers["jwt"] = jwt
            service.downloadFile(headers, fileId).execute()
        }

    suspend fun downloadFile(jwt: String, fileId: String) =
        withContext(Dispatchers.IO) {
            callSynchApi(RetrofitFilesService::class.java) { headers, service ->
                headers["jwt"] = jwt
                service.downloadFile(headers, fileId).execute()
            }
        }

    /**
     * Fetches only the file's headers, on Dispatchers.IO, so suspending callers do not block their
     * own thread.
     */
    suspend fun getFileHead(jwt: String, fileId: String) =
        withContext(Dispatchers.IO) {
            callSynchApi(RetrofitFilesService::class.java) { headers, service ->
                headers["jwt"] = jwt
                service.getHeadFile(headers, fileId).execute()
            }
        }
}
