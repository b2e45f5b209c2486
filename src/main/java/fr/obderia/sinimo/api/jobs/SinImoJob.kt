/*
 * Runs one WorkManager sync of an API table. doWork reads the table, ids and email from the input
 * Data, fills the placeholders in tag, renews the JWT if it is close to expiry, and then calls
 * jobMethod once or page by page. checkResponse maps each page's NxResult to success, retry or
 * failure, and saveRequestState records failed and retried states in SyncManager. Subclasses
 * supply the table, path, method, page size and the call itself, and a limit above zero switches
 * paging on. The last-update helpers keep one time per table in Prefs, under a key built from the
 * table name.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.save
import fr.obderia.nxapi.NxResult
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.exceptions.SinImoExceptionInterface
import fr.obderia.sinimo.managers.SyncManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.utils.SinImoUtils
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Base worker for one API sync. It records the request state through SyncManager, fetches one or
 * more pages through jobMethod, and turns each NxResult into success, retry or failure.
 */
abstract class SinImoJob<T>(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters), SinImoExceptionInterface {

    companion object {
        const val INPUT_DATA_TABLE = "input_data_table"
        const val INPUT_DATA_JWT = "input_data_jwt"
        const val INPUT_DATA_EMAIL = "input_data_email"
        const val INPUT_DATA_DATA = "input_data_data"
        const val INPUT_DATA_DATA_ID = "input_data_data_id"
        const val INPUT_DATA_CLIENT_ID = "input_data_client_id"
        const val INPUT_DATA_PASSWORD = "input_data_password"
        const val INPUT_DATA_AVAILABLE_SPACE = "input_data_available_space"
    }

    /**
     * tag may hold the placeholders {table}, {Id} and {clientId}, which doWork replaces with the
     * input values.
     */
    abstract var tag: String
    abstract var table : String
    /**
     * Used as the timestamp of every state that checkResponse saves.
     */
    abstract var nxTimestamp : Long

    abstract val jobMethod: JobMethod<T>
    /**
     * A value above zero makes doWork page through the results; zero or less makes a single call
     * with no offset.
     */
    abstract val limit : Int
    abstract fun saveResponse(response: T, canSend:Boolean)
    abstract val path : String
    abstract val method : String

    /**
     * With path "items/" and table "users" the URL ends in "items/users"; a path without a
     * trailing slash is used as it is.
     */
    open fun getRequestUrl() = "https://api.service.example/$path" + if (path.endsWith("/")) table else ""

    override fun doWork(): Result {
        // Download Data
        val inputTable = inputData.getString(INPUT_DATA_TABLE)
        // An empty or missing table input keeps the subclass's own table.
        if(inputTable?.isNotEmpty() == true)
            table = inputTable

        val dataId = inputData.getString(INPUT_DATA_DATA_ID) ?: ""
        // A missing client id shows as -1 in the tag text.
        val clientId = inputData.getInt(INPUT_DATA_CLIENT_ID, -1)
        tag = tag.replace("{table}", table).replace("{Id}", dataId).replace("{clientId}", "$clientId")
        val email = inputData.getString(INPUT_DATA_EMAIL) ?: ""

        // CHECK JWT IF WILL EXPIRED IN 10 MIN
        checkJwt(email)
        val timestamp = System.currentTimeMillis() / 1000
        // This TRYING state is stamped with the local time in seconds, while the states saved
        // later use nxTimestamp.
        saveRequestState<T>(false, RequestState.State.TRYING, null, timestamp)

        if(limit > 0) {
            var offset = 0
            // ONLY READ TO FIRST PAGINATED CALL
            var apiResult = jobMethod.execute(offset, inputData)

            // offset grows by each page's size and totalRows is read again on every call, so the
            // loop stops once offset reaches the latest total. For example, 250 rows returned 100
            // at a time give calls at offsets 0, 100 and 200.
            offset += apiResult.resultSize
            var totalRows = apiResult.totalRows

            val result : Result = checkResponse(email, apiResult.nxResult)
            // Any result other than success ends the run at once, so later pages are not fetched.
            if(result != Result.success())
                return result

            while(offset < totalRows) {
                apiResult = jobMethod.execute(offset, inputData)
                offset += apiResult.resultSize
                totalRows = apiResult.totalRows

                val result : Result = checkResponse(email, apiResult.nxResult)
                if(result != Result.success())
                    return result
            }
        } else {
            // Called without an offset, so calcRow is null.
            val apiResult = jobMethod.execute(inputData = inputData)
            val result : Result = checkResponse(email, apiResult.nxResult)
            if(result != Result.success())
                return result
        }
        return Result.success()
    }

    private fun checkJwt(userEmail: String) {
        // getJWT gets null here, so for any email other than the stored username jwt stays null
        // and no renewal happens.
        var jwt: String? = null
        val oldJwt = getJWT(userEmail, jwt)
        if(oldJwt.isNotEmpty()) jwt = oldJwt

        if(jwt != null) {
            val jsonJwt = SinImoUtils.getObjectFromJwt(jwt)
            val secondsLeft = jsonJwt.exp - System.currentTimeMillis() / 1000
            // If the renewal fails it is ignored, and the job goes on with the old token.
            if(secondsLeft <= 600) {
                val response = RestManager.postMe(UserManager.getUsername(), UserManager.getPassword())
                val post = response.item
                if (response.isSuccessful && post != null && post.value.isNotEmpty()) {
                    UserManager.savePostMeResponse(post.value, true, response)
                }
            }
        }
    }

    private fun checkResponse(userEmail: String, result: NxResult<T>): Result {
        if(!result.isSuccessful){
            // Codes below 1 and codes from 400 to 499 are final and cancel the job, except for the
            // renewable 403 case below. Codes from 1 to 399 and from 500 up fall to the retry
            // branch.
            if(result.httpResponseCode !in 1 until 400 && result.httpResponseCode <= 499) {
                // Forbidden with NX error 12003: renew the JWT with the stored credentials
                if(result.httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN && result.nxErrorCode == 12003L) {
                    // Only the stored user's token can be renewed here; a job for any other email
                    // is canceled.
                    if(userEmail == getUsername()) {
                        val response = RestManager.postMe(UserManager.getUsername(), UserManager.getPassword())
                        val post = response.item
                        if (response.isSuccessful && post != null && post.value.isNotEmpty()) {
                            UserManager.savePostMeResponse(post.value, true, response)
                            // retry makes WorkManager run the whole job again with the new token,
                            // starting from the first page.
                            return Result.retry()
                        } else {
                            saveRequestState(false, RequestState.State.CANCELED, result, nxTimestamp)
                            // The failed renewal response is passed on with success false.
                            UserManager.savePostMeResponse(post?.value, false, response)
                            return Result.failure()
                        }
                    } else {
                        saveRequestState(false, RequestState.State.CANCELED, result, nxTimestamp)
                        return Result.failure()
                    }
                } else {
                    saveRequestState(false, RequestState.State.CANCELED, result,nxTimestamp)
                    return Result.failure()
                }
            } else {
                // Server error or other unexpected code: try again later
                saveRequestState(false, RequestState.State.TRYING, result, nxTimestamp)
                return Result.retry()
            }
        }
        return Result.success()
    }

    interface JobMethod<T> {
        fun execute(calcRow: Int ?= null, inputData: Data): ApiResult<T>
    }

    private fun saveJwt(jwt: String){
        Prefs.putString(SinImoUtils.PREFS_JWT, jwt)

        try {
            SinImoUtils.getObjectFromJwt(jwt).save()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For the stored user the token comes from Prefs; for anyone else it is the given jwt, or an
     * empty string when that is null.
     */
    open fun getJWT(email:String, jwt: String?): String = if(email == UserManager.getUsername()) Prefs.getString(SinImoUtils.PREFS_JWT, "") else jwt ?: ""

    private fun getUsername(): String {
        return Prefs.getString(UserManager.PREFS_USERNAME, "")
    }

    open fun setLastUpdate(tableName: String, lastUpdate: Long) {
        // Stored in milliseconds, so a value given in seconds is multiplied by 1000 before it is
        // saved.
        Prefs.putLong("last_update_"+tableName+"_m1", lastUpdate * 1000)
    }

    open fun getLastUpdate(tableName: String): String {
        val key = "last_update_"+tableName+"_m1"
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // Formatted as ISO 8601 in UTC; an unset key reads as 0, the start of the epoch.
        return sdf.format(Prefs.getLong(key, 0))
    }

    open fun <T> saveRequestState(success: Boolean, state : RequestState.State, result: NxResult<T>?, timestamp: Long) {
        val apiUrl = getRequestUrl()
        // The NX error code takes priority over the HTTP code. With no result at all, as in the
        // TRYING state at the start of doWork, the code is 400 and the message is empty.
        val code: Int = result?.nxErrorCode?.toInt()
                ?: result?.httpResponseCode
                ?: HttpURLConnection.HTTP_BAD_REQUEST
        val message = result?.nxErrorMessage ?: result?.httpResponseError ?: ""
        SyncManager.update(apiUrl, table, method, null, success, state, code, message, timestamp )
        SyncManager.checkSync()
    }

}
