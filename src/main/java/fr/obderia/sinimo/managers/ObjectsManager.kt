/*
 * Queues background jobs that fetch or post a table's client data, and passes local insert, update
 * and select calls straight to ClientDatabaseManager. Each job is a one-time WorkManager request
 * that waits for a connected network. It receives the user's name, password, JWT and table as
 * input data, plus the record id for posts. Fetches are unique per table under
 * ExistingWorkPolicy.KEEP, so for table "clients" the work "GetClientDataclientsJob" is queued
 * only once until it finishes. A post first saves the record locally through Realm, then queues a
 * job that is unique per table and record and runs after any pending post of that record.
 */
package fr.obderia.sinimo.managers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.gson.Gson
import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.api.jobs.GetClientDataJob
import fr.obderia.sinimo.api.jobs.PostClientDataJob
import fr.obderia.sinimo.databases.ClientDatabaseManager
import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.DataSelect
import fr.obderia.sinimo.managers.data.IndexSignValue
import fr.obderia.sinimo.managers.data.StringList
import fr.obderia.sinimo.managers.data.toRealmObject

import org.json.JSONObject

/**
 * Holds no state of its own: what it schedules lives in WorkManager, and what it stores lives in
 * ClientDatabaseManager or Realm.
 */
object ObjectsManager {

    // ******************************************
    // Get data
    // ******************************************

    fun getData(table : String) {

        // Work
        WorkManager.getInstance().beginUniqueWork(
                "GetClientData{table}Job".replace("{table}", table),
                ExistingWorkPolicy.KEEP, // keep the existing work if it's already running
                getDataRequest(
                        UserManager.getUsername(),
                        UserManager.getPassword(),
                        UserManager.getJWT(),
                        table
                )
        ).enqueue()
    }

    // Data
    private fun getDataInputData(email: String,
                                password: String,
                                jwt: String,
                                table: String) : Data {
        // The worker gets its parameters only through this Data object, so each key here has to
        // match the key the job reads. Data holds only small values, which is why identifiers and
        // credentials travel here and records do not.
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .putString("input_data_table", table)
                .build()
    }

    // Request
    private fun getDataRequest(email: String,
                              password: String,
                              jwt: String,
                              table: String) : OneTimeWorkRequest {
        // The CONNECTED constraint holds the job until a network is available. The tag, for
        // example "get_data_job_clients", lets callers observe or cancel every fetch of one table
        // by tag, apart from the unique work name.
        return OneTimeWorkRequestBuilder<GetClientDataJob>()
                .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
                .addTag("get_data_job_$table")
                .setInputData(getDataInputData(email, password, jwt, table))
                .build()
    }

    // ******************************************
    // Insert or update data
    // ******************************************

    fun insertOrUpdateObject(context: Context, table: String, data: ClientData) : String {
        return ClientDatabaseManager.insertOrUpdate(table, data)
    }

    /**
     * Works like the single-record version, but Kotlin picks the ClientDatabaseManager overload
     * that takes a list, so all records go through in one call.
     */
    fun insertOrUpdateObjects(context: Context, table: String, data: List<ClientData>) : String {
        return ClientDatabaseManager.insertOrUpdate(table, data)
    }

    // ******************************************
    // Select data
    // ******************************************

    fun selectData(data: DataSelect) : String {
        // Read-only pass-through: ClientDatabaseManager interprets the DataSelect's table, id and
        // filters and builds the returned string.
        return ClientDatabaseManager.select(data)
    }

    // ******************************************
    // Select file names in data
    // ******************************************

    private fun selectFilesToCache(table: String, id: String) : List<String> {

        // Select
        val select = DataSelect(table)
        select.id = id
        val indexSignValue = IndexSignValue("id", "eq", false)
        indexSignValue.values.add(id)
        select.filters.add(indexSignValue)
        val response = ClientDatabaseManager
                .select(select)

        // Json
        val filesString = JSONObject(response).optString("_files", "[]")
        return Gson().fromJson(filesString, StringList::class.java)
    }

    // ******************************************
    // Download files
    // ******************************************

    private fun downloadFiles(context: Context, table: String, id: String) {
    }

    // ******************************************
    // Post data
    // ******************************************

    fun postData(table: String,
                 clientData: ClientData) {

        // Insert or update
        clientData.toRealmObject().save()

    // Work
        WorkManager.getInstance().beginUniqueWork(
                "PostClientData{table}{Id}Job".replace("{table}", table)
                        .replace("{Id}", clientData.id),
                ExistingWorkPolicy.APPEND_OR_REPLACE, // run after the existing work, or replace it if it failed or was cancelled
                getPostDataRequest(
                        UserManager.getUsername(),
                        UserManager.getPassword(),
                        UserManager.getJWT(),
                        table,
                        clientData.id
                )
        ).enqueue()
    }

    // Data
    private fun getPostDataInputData(email: String,
                                 password: String,
                                 jwt: String,
                                 table: String,
                                 clientDataId: String ) : Data {
        // Unlike the fetch input, this carries the record id, because the worker handles one
        // record, which postData saved locally before queuing this job. The record itself is never
        // put into Data.
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .putString("input_data_table", table)
                .putString("input_data_data_id", clientDataId)
                .build()
    }

    // Request
    private fun getPostDataRequest(email: String,
                               password: String,
                               jwt: String,
                               table: String,
                               clientDataId: String) : OneTimeWorkRequest {

        // For table "clients" and id "42", the tag becomes "post_data_job_clients_42" and the
        // unique name "PostClientDataclients42Job". Posts of other records therefore run
        // independently, while repeated posts of record 42 run one after another.
        return OneTimeWorkRequestBuilder<PostClientDataJob>()
                .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
                .addTag("post_data_job_${table}_${clientDataId}")
                .setInputData(getPostDataInputData(email, password, jwt, table, clientDataId))
                .build()
    }
}
