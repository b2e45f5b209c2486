/*
 * Downloads the web view build as a zip and unpacks it into the assets folder for the current API
 * version and the build version the server sends. doWork queues a Volley GET through a
 * RequestFuture and waits up to 180 seconds for it. The anonymous request adds the default headers
 * and a jwt, and while it parses the response it stores the Nx-Timestamp and build_version headers
 * in fields. parseNetworkResponse then uses that build_version to name the folder, saves it
 * through VersionManager and posts it on EventBus. An empty body posts an empty string instead,
 * and any error while waiting ends the job as a failure.
 */
package fr.obderia.sinimo.api.jobs

import fr.obderia.sinimo.api.AppFilesRetrofit
import android.content.Context
import android.text.TextUtils
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.RequestFuture
import com.pixplicity.easyprefs.library.Prefs
import fr.obderia.sinimo.api.RequestMethods
import fr.obderia.sinimo.api.exceptions.SinImoExceptionInterface
import fr.obderia.sinimo.managers.VersionManager
import fr.obderia.sinimo.server.InputStreamRequest
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.ZipInputStream

class WebviewFilesJob(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters), SinImoExceptionInterface {

    companion object {
        const val TAG = "WebviewFilesJob"
    }

    internal var nxTimestamp: Long = 0
    private val path: String
        get() = "build"
    internal var build_version: String = ""

    /**
     * Builds a new map on each call, so the request can add its jwt header without touching later
     * calls.
     */
    fun getDefaultHeaders(): HashMap<String, String> {
        val headers: HashMap<String, String> = HashMap()
        val languageName = Locale.getDefault().language
        headers["Accept-Language"] = languageName
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["nx-ws"] = "1"

        return headers
    }

    /**
     * The query carries the app's current API and build versions after the "build" path.
     */
    private fun getRequestUrl() = AppFilesRetrofit.getInstance().getRetrofit().baseUrl().toString()+path + "?api_version="+VersionManager.getCurrentApiVersion(applicationContext)+"&build_version="+VersionManager.getCurrentBuildVersion(applicationContext)


    override fun doWork(): Result {
        val url = getRequestUrl()

        val future = RequestFuture.newFuture<ByteArray>()
        val request = object : InputStreamRequest(Request.Method.GET, url, future, future, null) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = getDefaultHeaders()
                // The jwt from the input Data is used when it is not empty; otherwise the token
                // saved in Prefs is used.
                headers["jwt"] = if (TextUtils.isEmpty(inputData.getString(SinImoJob.INPUT_DATA_JWT))) jwt else inputData.getString(SinImoJob.INPUT_DATA_JWT) ?: ""

                return headers
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
                // Volley writes these fields while it parses the response, before the future
                // completes, so doWork can read them after get returns. A missing header leaves 0
                // and an empty string.
                nxTimestamp = response?.headers?.get("Nx-Timestamp")?.toLong() ?: 0L
                build_version = response?.headers?.get("build_version") ?: ""

                return super.parseNetworkResponse(response)
            }
        }
        RequestMethods.getInstance().addToRequestQueue(request)

        return try {
            val response = future.get(180, TimeUnit.SECONDS) //read timeout

            if(response?.isNotEmpty() == true) {
                parseNetworkResponse(applicationContext, response)
            } else {
                EventBus.getDefault().post("")
            }

            // The job also succeeds when nothing was unpacked because build_version was missing or
            // rejected.
            Result.success()
        } catch (e: InterruptedException) {
            Result.failure()
        } catch (e: ExecutionException) {
            Result.failure()
        }  catch (e: TimeoutException ) {
            Result.failure()
        }
    }

    private fun parseNetworkResponse(context: Context, response: ByteArray) {

        // A missing header, or one that is not a single folder name, skips the unpack, the version
        // save and the event.
        if(build_version.isNotEmpty() && isSinglePathName(build_version)) {
            // Create Folder if necessary
            val path = PathFile.getSinImoAssetsFolder(context, VersionManager.getCurrentApiVersion(context), build_version)

            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            ZipInputStream(ByteArrayInputStream(response)).use {
                SinImoUtils.extract(it, path)
            }

            VersionManager.saveBuildVersion(context, build_version)
            EventBus.getDefault().post(build_version)
        }
    }

    private fun isSinglePathName(name: String): Boolean {
        // Accepts a plain name such as "42" but rejects ".", ".." and any name with a slash or
        // backslash. For example, "a/b" gives the name "b", which does not match, so the folder
        // cannot leave its parent folder.
        return name != "." && name != ".." && File(name).name == name && !name.contains('\\')
    }

    internal val jwt: String
        get() {
            // Empty string when no token has been saved.
            return Prefs.getString(SinImoUtils.PREFS_JWT, "")
        }

}
