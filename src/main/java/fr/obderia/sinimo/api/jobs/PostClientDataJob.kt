/*
 * Uploads one locally stored client data row to the table named in the worker input and deletes
 * that row once the server confirms. PostClientDataMethod reads the table name and row id from the
 * input data and looks the row up in Realm by id. It posts the row, converted by toApiClientData,
 * with a JWT from getJWT. Only a successful reply whose success flag is true records DONE state
 * and removes the row. When no row matches, no request is made and an empty NxResult is returned.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst

import fr.obderia.nxapi.NxResult
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.managers.data.RealmClientData
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.toApiClientData

class PostClientDataJob(context: Context, workerParams: WorkerParameters) : SinImoJob<ApiSuccess>(context, workerParams) {
    override var nxTimestamp: Long = 0
    override var table: String = ""
    override val jobMethod: JobMethod<ApiSuccess> = PostClientDataMethod()
    override val limit: Int = -1
    override var tag: String = "PostClientData{table}{Id}Job"
    override val path: String = "/data/"
    override val method: String = "POST"

    /**
     * Nothing from the reply is stored here; execute handles state and the local delete itself.
     */
    override fun saveResponse(response: ApiSuccess, canSend: Boolean) {

    }

    inner class PostClientDataMethod : JobMethod<ApiSuccess> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiSuccess> {
            val inputTable = inputData.getString("input_data_table") ?: ""
            val inputDataId = inputData.getString("input_data_data_id")
            // A missing table name falls back to an empty string. It is assigned before anything
            // else, even when no local row exists.
            table = inputTable
            // A missing row sends control to the else branch, which skips the network call
            // entirely.
            val clientData = RealmClientData().queryFirst { equalTo("id", inputDataId) }
            return if (clientData != null) {
                val response = RestManager.postClientData(
                        table = inputTable,
                        jwt = getJWT(inputData.getString("input_data_email") ?: "", inputData.getString("input_data_jwt")),
                        apiClientData = clientData.toApiClientData()
                )
                // The timestamp is recorded before checking success, so failed posts update it
                // too.
                nxTimestamp = response.nxTimestamp
                val apiSuccess = response.item
                if (response.isSuccessful && apiSuccess != null && apiSuccess.success) {
                    // State is saved before the row is removed, and only in this confirmed-success
                    // case.
                    saveRequestState(true, RequestState.State.DONE, response, nxTimestamp)
                    // Deleting only after success keeps the row in Realm when the post fails or
                    // success is false, so it can be sent again later.
                    RealmClientData().delete { equalTo("id", inputDataId) }
                }
                ApiResult(0, 0, response)
            } else {
                // Both branches return zero counts, so callers must inspect the wrapped result to
                // tell the cases apart.
                ApiResult(0, 0, NxResult())
            }
        }
    }
}
