/*
 * Pages through object forms changed since the saved last-update time, fetching limit rows at a
 * time, and stores them in the admin database. calcRow is the offset of the current page.
 * formLastUpdate keeps the first page's timestamp, and saveResponse saves it as the table's
 * last-update time only once the final page has arrived. On success the returned ApiResult carries
 * the server total and the page size along with the response.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiForms
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.toFormModel
import fr.obderia.sinimo.databases.AdminDatabaseManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import org.greenrobot.eventbus.EventBus

class GetFormJob(context: Context, workerParams: WorkerParameters) : SinImoJob<ApiForms>(context, workerParams) {

    /**
     * Stays 0 until a first page (calcRow null or 0) succeeds in this instance.
     */
    private var formLastUpdate = 0L

    override var nxTimestamp: Long = 0
    override val limit: Int = 30
    override val method: String = "GET"
    override val path: String = "/ObjectForm"
    override val jobMethod: JobMethod<ApiForms> = GetForms()
    override var table = "ObjectForm"
    override var tag = "GetFormTag"


    inner class GetForms : SinImoJob.JobMethod<ApiForms> {

        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiForms> {
            // Offset and page size for the server; for example calcRow 60 gives "60,30", and null
            // gives "0,30".
            val fields = "${calcRow ?: 0},$limit"

            val updatedAt = getLastUpdate(table)
            val email = inputData.getString("input_data_email") ?: ""
            val jwt = getJWT(email, inputData.getString("input_data_jwt"))

                val result = RestManager.getForms(
                    updatedAt,
                    jwt,
                    fields
                )

                nxTimestamp = result.nxTimestamp

                val item = result.item
                if (result.isSuccessful && item != null) {

                    // The timestamp is taken only from the first page, so the saved time marks
                    // when the paging run began. A null calcRow is the first page too.
                    if ((calcRow ?: 0) == 0) formLastUpdate = result.nxTimestamp

                    // Total number of rows on the server, 0 when the header is missing
                    val totalRows = result.headers?.get("Nx-Total-Rows")?.first()?.toInt() ?: 0
                    val nbRows = item.size

                    // For example, with a total of 85, offset 60 plus 25 rows reaches 85, so this
                    // is the last page and it sends; offset 30 plus 30 reaches only 60, so it does
                    // not. When the header is missing the total is 0, so every page sends.
                    saveResponse(response = item, canSend = (calcRow ?: 0) + nbRows >= totalRows)

                    saveRequestState(true, RequestState.State.DONE, result, nxTimestamp)

                    return ApiResult(totalRows, nbRows, result)
                }
            return ApiResult(nxResult = result)
        }
    }

    override fun saveResponse(response: ApiForms, canSend: Boolean) {

        // An empty page skips the database write but can still advance the last-update time.
        if (response.isNotEmpty()) AdminDatabaseManager.insertOrUpdateForms(*response.map { it.toFormModel() }.toTypedArray())

        val syncResponse = SyncResponse(tag, true, 200)

        if (canSend) {
            setLastUpdate(table, formLastUpdate)
            EventBus.getDefault().post(syncResponse)
        }
    }
}
