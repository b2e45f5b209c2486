/*
 * Logs the user in by posting an email and password to RestManager.postMe and storing the returned
 * token. A successful reply with a non-empty value goes to saveResponse, which saves the
 * identifiants, writes the JWT to Prefs, saves the object decoded from it and posts a successful
 * SyncResponse carrying the token. Only after that is DONE state saved with true. Otherwise the
 * state is saved with false and a failed SyncResponse with the error code and message is posted,
 * so this class posts one SyncResponse per run either way.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.ApiString
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.utils.SinImoUtils

import org.greenrobot.eventbus.EventBus

class PostMeJob(context: Context, workerParams: WorkerParameters) : SinImoJob<ApiString>(context, workerParams) {

    override var nxTimestamp: Long = 0
    override val jobMethod: JobMethod<ApiString> = PostMeMethod()
    override var tag: String = "PostMeTag"
    override val path: String = "/me"
    override val method: String = "POST"
    override var table: String = "me"
    override val limit: Int = -1

    /**
     * The raw token goes to Prefs under PREFS_JWT, and the object decoded by getObjectFromJwt is
     * saved next to it from the same token.
     */
    private fun saveJwt(jwt: String) {
        Prefs.putString(SinImoUtils.PREFS_JWT, jwt)
        SinImoUtils.getObjectFromJwt(jwt).save()
    }

    override fun saveResponse(response: ApiString, canSend: Boolean) {
        UserManager.saveIdentifiants()
        saveJwt(response.value)
        // The success event always carries status 200 and an empty message, with the token as its
        // last field.
        EventBus.getDefault().post(SyncResponse(tag, true, 200, "", response.value))
    }

    inner class PostMeMethod : JobMethod<ApiString> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiString> {
            val email = inputData.getString("input_data_email") ?: ""
            // Missing credentials are sent as empty strings rather than stopping the job.
            val password = inputData.getString("input_data_password") ?: ""
            val response = RestManager.postMe(email, password)
            nxTimestamp = response.nxTimestamp
            val apiString = response.item
            if (response.isSuccessful
                    && apiString != null
                    && apiString.value.isNotEmpty()) {
                saveResponse(apiString, true)
                saveRequestState(true, RequestState.State.DONE, response, nxTimestamp)
            } else {
                // Both branches save DONE, and only the first argument marks success or failure.
                saveRequestState(false, RequestState.State.DONE, response, nxTimestamp)
                val nxAPIResponse = SyncResponse(
                        tag,
                        false,
                        response.nxErrorCode?.toInt() ?: response.httpResponseCode,
                        response.nxErrorMessage ?: "", ""
                )
                EventBus.getDefault().post(nxAPIResponse)
            }
            return ApiResult(0, 0, response)
        }
    }
}
