/*
 * Fetches the current user's record with RestManager.getUserInfo inside a SinImoJob worker, stores
 * it locally and starts follow-up client work. GetUser.execute builds the JWT from the worker
 * input and records nxTimestamp. Only on a successful, non-empty reply does it call saveResponse
 * and then saveRequestState with DONE. saveResponse persists the first user, subscribes to a topic
 * built from the user id, triggers the two ClientManager calls and posts the user on the EventBus.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.ApiUser
import fr.obderia.sinimo.api.apidata.toUserModel
import fr.obderia.sinimo.managers.ClientManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.notifications.getClientTopic
import fr.obderia.sinimo.notifications.subscribeToTopic

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class GetUserInfoJob(context: Context, workerParams: WorkerParameters) : SinImoJob<List<ApiUser>>(context, workerParams) {
    override var nxTimestamp: Long = 0
    override var tag: String = "GetUserInfoTag"
    override val jobMethod: JobMethod<List<ApiUser>> = GetUser()
    override val limit: Int = -1
    override val method: String = "GET"
    override var table: String = ""
    override val path: String = "/User"

    override fun saveResponse(response: List<ApiUser>, canSend: Boolean) {
        // Only the first user is used, and first() throws on an empty list, so callers must pass a
        // non-empty response as execute does.
        val user = response.first().toUserModel()
        // A null clientId becomes -1, which skips saving and subscribing while the user is still
        // posted when canSend is true.
        val clientId = user.clientId ?: -1
        if (clientId > -1) {
            Timber.d("user id ${user.id} client id $clientId")
            user.save()
            // The topic comes from the user id, not from clientId.
            user.id.toString().getClientTopic().subscribeToTopic()
            ClientManager.callAppClient(clientId)
            ClientManager.callClientCredit(applicationContext, clientId)
        }
        if (canSend) EventBus.getDefault().post(user)
    }

    inner class GetUser : JobMethod<List<ApiUser>> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<List<ApiUser>> {
            // A missing email is sent as an empty string, while a missing JWT input is handed to
            // getJWT as null.
            val response = RestManager.getUserInfo(
                    jwt = getJWT(inputData.getString("input_data_email") ?: "", inputData.getString("input_data_jwt")),
                    username = UserManager.getUsername()
            )
            // The timestamp is taken from every response, even failed ones.
            nxTimestamp = response.nxTimestamp
            val apiUser = response.item
            if (response.isSuccessful && apiUser != null && apiUser.isNotEmpty()) {
                saveResponse(apiUser, true)
                saveRequestState(true, RequestState.State.DONE, response, nxTimestamp)
            }
            // Zero counts are returned whether or not anything was saved.
            return ApiResult(0, 0, response)
        }

    }
}
