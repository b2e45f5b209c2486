/*
 * Fetches table definitions changed since the saved last-update time, builds the local client
 * tables they describe, and then asks for the data of every known table. On success, execute
 * passes the list to saveResponse and then records the request state. saveResponse runs
 * createTable first and only then advances the last-update time and posts a SyncResponse. An empty
 * list creates no tables and requests no data, but it still advances the time.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.vicpin.krealmextensions.queryAll
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.api.apidata.ApiTableDefinition
import fr.obderia.sinimo.api.apidata.toTableDefinition
import fr.obderia.sinimo.managers.ObjectsManager
import fr.obderia.sinimo.managers.TableManager
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.managers.data.TableDefinition
import org.greenrobot.eventbus.EventBus

class GetTableDefinitionJob(context: Context, workerParameters: WorkerParameters) : SinImoJob<List<ApiTableDefinition>>(context, workerParameters) {

        override var nxTimestamp: Long = 0

        override var tag: String = "GetTableDefinitionJob"

        override val path = "/TableDefinition"

        override var table = "TableDefinition"

        override val limit: Int = -1

        override val method: String = "GET"


        override val jobMethod: JobMethod<List<ApiTableDefinition>> = GetTableDefinitions()

    inner class GetTableDefinitions : SinImoJob.JobMethod<List<ApiTableDefinition>> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<List<ApiTableDefinition>> {

            val email = inputData.getString("input_data_email") ?: ""
            val jwt = getJWT(email, inputData.getString("input_data_jwt"))

                val updatedAt = getLastUpdate(table)

                val result = RestManager.getTableDefinition(jwt, updatedAt)

                nxTimestamp = result.nxTimestamp

                val item = result.item
                if (result.isSuccessful && item != null) {
                    saveResponse(item, true)

                    saveRequestState(true, RequestState.State.DONE, result, nxTimestamp)
                }

            return ApiResult(nxResult = result)
        }
    }

    override fun saveResponse(response: List<ApiTableDefinition>, canSend: Boolean) {
        // Runs before setLastUpdate, so the new time is saved only after the tables exist and
        // their data has been requested.
        createTable(response)

        if (canSend) {
            setLastUpdate(table, nxTimestamp)
            EventBus.getDefault().post(SyncResponse(tag, true, 200))
        }
    }

    private fun createTable(tableDefinitions: List<ApiTableDefinition>) {
        if (tableDefinitions.isNotEmpty()) {

            TableManager.createClientTables(tableDefinitions
                .filter {
                    // Definitions with an empty table name are dropped before any table is
                    // created.
                    it.table.isNotEmpty()
                }.map { definition ->
                    definition.toTableDefinition()
                })

            getData()
        }
    }

    private fun getData() {

        // Reads every stored TableDefinition, not just those in this response, so data for each
        // known table is requested again after any definition change.
        TableDefinition().queryAll()
            .map { it.table }
            .forEach {
                ObjectsManager.getData(it)
            }
    }
    }
