/*
 * Fetches the rows of one client table that changed since that table's saved last-update time, and
 * stores them locally. GetClientData reads the table name, email and JWT from the work input and
 * calls RestManager.getClientData. It keeps the response timestamp in nxTimestamp and, on success,
 * passes the list to saveResponse before recording the request state. saveResponse converts each
 * item and inserts or updates it under the same table. The table and nxTimestamp fields are
 * written by execute and read by saveResponse, so execute must run first.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiClientData
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.toClientData
import fr.obderia.sinimo.managers.ObjectsManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import org.greenrobot.eventbus.EventBus

class GetClientDataJob(context: Context, workerParameters: WorkerParameters) : SinImoJob<List<ApiClientData>>(context, workerParameters) {
    override var nxTimestamp: Long = 0

    override var tag: String = "GetClientData{table}Job"

    override val path: String = "/data/"

    override val limit: Int = -1

    override val method: String = "GET"

    override val jobMethod: JobMethod<List<ApiClientData>> = GetClientData()

    override var table: String = ""

    inner class GetClientData : SinImoJob.JobMethod<List<ApiClientData>> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<List<ApiClientData>> {
            // Sets the shared table field here because saveResponse and setLastUpdate read it
            // later; a missing input gives an empty name.
            table = inputData.getString("input_data_table") ?: ""

            val email = inputData.getString("input_data_email") ?: ""
            val jwt = getJWT(email, inputData.getString("input_data_jwt"))

                val result = RestManager.getClientData(table, jwt, getLastUpdate(table))

                // Stored before saveResponse runs, because saveResponse saves this value as the
                // table's new last-update time.
                nxTimestamp = result.nxTimestamp

                val item = result.item
                if (result.isSuccessful && item != null) {

                    saveResponse(item, true)

                saveRequestState(true, RequestState.State.DONE, result, nxTimestamp)
            }

            return ApiResult(nxResult = result)
        }
    }

    override fun saveResponse(response: List<ApiClientData>, canSend: Boolean) {
        // An empty error means every row was written, and only that case lets the sync move
        // forward.
        val error = ObjectsManager.insertOrUpdateObjects(
            applicationContext,
            table,
            response.map { it.toClientData() }
        )

        if (canSend && error.isEmpty()) {
            // Runs after the insert, so if the insert fails, the old timestamp stays and the next
            // run fetches those rows again.
            setLastUpdate(table, nxTimestamp)
            EventBus.getDefault().post(SyncResponse(tag, true, 200))
        }
    }
}
