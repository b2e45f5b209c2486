/*
 * Downloads a single client record by id and saves it locally. GetClient reads the email, JWT and
 * client id from the work input. On a usable response, saveResponse converts the ApiClient to a
 * model, saves it and posts that model on the EventBus. The request state is stored only after
 * that. No last-update time is read or written, so each run fetches the whole record again.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.vicpin.krealmextensions.save
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiClient
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.toClientModel
import fr.obderia.sinimo.managers.data.RequestState
import org.greenrobot.eventbus.EventBus

class GetClientJob(context: Context, params: WorkerParameters) : SinImoJob<ApiClient>(context, params) {

    override val limit: Int = -1
    override val method: String = "GET"
    override val path = "/Client"
    override val jobMethod: JobMethod<ApiClient> = GetClient()
    override var nxTimestamp: Long = 0
    override var table: String = ""
    override var tag: String = "GetClientJob{clientId}Job"


    override fun saveResponse(response: ApiClient, canSend: Boolean) {
        val model = response.toClientModel()
        model.save()

        if (canSend) {
            EventBus.getDefault().post(model)
        }
    }

    inner class GetClient : JobMethod<ApiClient> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiClient> {

            val email = inputData.getString("input_data_email") ?: ""
            // A missing id becomes -1 and is still sent to RestManager.getClient.
            val clientId = inputData.getInt("input_data_client_id", -1)

            val result = RestManager.getClient(
                getJWT(email, inputData.getString("input_data_jwt")),
                clientId
            )
            nxTimestamp = result.nxTimestamp

            val item = result.item
            // A record with id -1 or below counts as a failure: nothing is saved or posted and no
            // request state is stored, but the result is still returned.
            if (result.isSuccessful && item != null && item.id > -1) {

                saveResponse(item, true)

                saveRequestState(true, RequestState.State.DONE, result, nxTimestamp)
            }

            return ApiResult(nxResult = result)
        }
    }
}
