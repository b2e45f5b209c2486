/*
 * WorkManager job that fetches the app client record for a client id, authenticating with a JWT
 * built from the email and token in the worker's input Data. On a successful response with a valid
 * id, it replaces the stored AppClient records in Realm, posts the API object on EventBus and
 * records a DONE request state. The inner GetAppClient is the jobMethod the SinImoJob base runs.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import com.vicpin.krealmextensions.deleteAll
import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiAppClient
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.toAppClientModel
import fr.obderia.sinimo.managers.data.RequestState

import org.greenrobot.eventbus.EventBus

class GetAppClientJob(context: Context, workerParameters: WorkerParameters) : SinImoJob<ApiAppClient>(context, workerParameters) {
    override var table: String = ""
    override val path: String = "/AppClient"
    override val method: String = "GET"
    override val limit: Int = -1
    /**
     * This tag is also used by GetClientCreditJob.
     */
    override var tag: String = "GetUserInfoTag"
    override val jobMethod: SinImoJob.JobMethod<ApiAppClient> = GetAppClient()
    override var nxTimestamp: Long = 0

    inner class GetAppClient : SinImoJob.JobMethod<ApiAppClient> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiAppClient> {
            val apiResult =
                    RestManager.getAppClient(getJWT(inputData.getString("input_data_email") ?: "", inputData.getString("input_data_jwt")), inputData.getInt("input_data_client_id", -1))

            // The timestamp is taken before the success check, so it is updated even when the
            // request fails.
            nxTimestamp = apiResult.nxTimestamp

            if (apiResult.isSuccessful) {
                val item = apiResult.item
                // Responses whose id is negative are neither saved nor marked DONE.
                if (item != null && item.id > -1) {
                    saveResponse(item, true)
                    saveRequestState(true, RequestState.State.DONE, apiResult, nxTimestamp)
                }
            }

            return ApiResult(0, 0, apiResult)
        }
    }

    override fun saveResponse(response: ApiAppClient, canSend: Boolean) {
        // The krealmextensions deleteAll removes all stored objects of the model's type before the
        // new one is saved, which leaves a single AppClient row.
        response.toAppClientModel().also { it.deleteAll() }.also { it.save() }
        // The API object is posted, not the Realm model.
        if (canSend) EventBus.getDefault().post(response)
    }
}
