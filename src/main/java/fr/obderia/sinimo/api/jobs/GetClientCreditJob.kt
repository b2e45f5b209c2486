/*
 * WorkManager job that fetches the credit record of one client, authenticating with a JWT built
 * from the email and token in the input Data. On success with a non-negative clientId, it saves
 * the converted Realm model, posts that model on EventBus and records a DONE request state. Unlike
 * GetAppClientJob, it does not delete the stored records before saving.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiClientCredit
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.toClientCreditModel
import fr.obderia.sinimo.managers.data.RequestState

import org.greenrobot.eventbus.EventBus

class GetClientCreditJob(context: Context, workerParameters: WorkerParameters) : SinImoJob<ApiClientCredit>(context, workerParameters) {
    override var table: String = ""
    override val path: String = "/ClientCredit"
    override val method: String = "GET"
    override val limit: Int = -1
    override var tag: String = "GetUserInfoTag"
    override val jobMethod: SinImoJob.JobMethod<ApiClientCredit> = GetClientCredit()
    override var nxTimestamp: Long = 0

    inner class GetClientCredit : SinImoJob.JobMethod<ApiClientCredit> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiClientCredit> {
            val apiResult =
                RestManager.getClientCredit(getJWT(inputData.getString("input_data_email") ?: "", inputData.getString("input_data_jwt")), inputData.getInt("input_data_client_id", -1))

            // The timestamp is recorded even for failed responses, because this runs before the
            // success check.
            nxTimestamp = apiResult.nxTimestamp

            if (apiResult.isSuccessful) {
                val item = apiResult.item
                // A negative clientId, such as the -1 fallback, skips saving and leaves the
                // request state untouched.
                if (item != null && item.clientId > -1) {
                    saveResponse(item, true)
                    saveRequestState(true, RequestState.State.DONE, apiResult, nxTimestamp)
                }
            }

            return ApiResult(0, 0, apiResult)
        }
    }

    override fun saveResponse(response: ApiClientCredit, canSend: Boolean) {
        // The posted object is the converted Realm model, not the API response, so subscribers
        // must listen for the model type.
        response.toClientCreditModel().also { it.save() }.also { if (canSend) EventBus.getDefault().post(it) }
    }
}
