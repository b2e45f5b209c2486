/*
 * Schedules background synchronisation work with WorkManager and keeps the local client table
 * schema in step with server-sent definitions. Forms, table definitions and cache are each fetched
 * by a one-time request under its own unique name. Each request carries the credentials from
 * UserManager as input data and waits for a network connection. update starts all three fetches,
 * while updateWork registers a periodic job. createClientTables creates or updates each client
 * table, aligns its indexes with the previously stored definition, then replaces the stored
 * TableDefinition set in Realm.
 */
package fr.obderia.sinimo.managers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction

import fr.obderia.sinimo.api.jobs.GetCacheJob
import fr.obderia.sinimo.api.jobs.GetFormJob
import fr.obderia.sinimo.api.jobs.GetTableDefinitionJob
import fr.obderia.sinimo.api.jobs.UpdateJob
import fr.obderia.sinimo.databases.AdminDatabaseManager
import fr.obderia.sinimo.databases.ClientDatabaseManager
import fr.obderia.sinimo.managers.data.TableDefinition

import io.realm.Realm

import java.util.concurrent.TimeUnit

object TableManager {
    // Init static tables
    fun initStaticTables() {
        // The form table is created or updated before its index is built, so the index always has
        // a table to attach to.
        AdminDatabaseManager.createOrUpdateFormTable()
        AdminDatabaseManager.createFormIndex()
    }

    // Get forms
    ////////////
    private val TAG_WORK_GET_FORM = "GetFormTag"

    private fun getForms() {
        // REPLACE cancels any pending or running work under the same unique name before enqueuing
        // this request, so repeated calls leave only one form fetch queued. The username from
        // UserManager goes into the email key.
        WorkManager.getInstance()
                .beginUniqueWork(TAG_WORK_GET_FORM, ExistingWorkPolicy.REPLACE, getFormsRequest(UserManager.getUsername(), UserManager.getPassword(), UserManager.getJWT()))
                .enqueue()
    }

    /**
     * These keys must match what the worker reads; the table, cache and periodic update requests
     * write the same three credential keys.
     */
    private fun getFormsInputData(email: String?, password: String?, jwt: String?): Data {
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .build()
    }

    private fun getFormsRequest(email: String?, password: String?, jwt: String?): OneTimeWorkRequest {
        // The work runs only while a network is connected, and the tag lets all form fetches be
        // queried or cancelled together.
        return OneTimeWorkRequest.Builder(GetFormJob::class.java)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag("get_forms_job")
                .setInputData(getFormsInputData(email, password, jwt))
                .build()
    }

    // Create tables
    ////////////////
    fun createClientTables(tables: List<TableDefinition>) {
        tables.forEach {
            // Check old definition for the current model
            // Drop or create indexes if needed
            val prevModel = TableDefinition().queryFirst {
                equalTo("table", it.table)
            }

            // Create or update table
            ClientDatabaseManager.createOrUpdateTable(it.table)

            // Update indexes
            if (prevModel != null) {
                // Example: stored indexes [a, b] and new indexes [b, c] give toDrop [a] and toAdd
                // [c], while b is left in place.
                val toDrop = (prevModel.indexes - it.indexes)
                if (toDrop.isNotEmpty()) {
                    ClientDatabaseManager.dropIndexes(it.table, toDrop)
                }
                val toAdd = (it.indexes - prevModel.indexes)
                if (toAdd.isNotEmpty()) {
                    ClientDatabaseManager.createIndexes(it.table, toAdd)
                }
            } else {
                // With no stored definition the table is treated as new, so every listed index is
                // created.
                ClientDatabaseManager.createIndexes(it.table, it.indexes)
            }
        }

        // Save the table definitions in realm
        if (tables.size > 0) {
            val configuration = RealmConfigStore.fetchConfiguration(TableDefinition::class.java)
            // When no Realm configuration is registered for TableDefinition, the default Realm
            // instance is used.
            val realm = configuration?.realm() ?: Realm.getDefaultInstance()
            realm.transaction {
                // The response replaces the whole stored set; the indexes were diffed against it above
                it.delete(TableDefinition::class.java)
                // Init PK if needed
                if (tables.first().isAutoIncrementPK()) {
                    tables.initPk(realm = it)
                }

                tables.forEach { item ->
                    if (item.hasPrimaryKey(realm = it)) {
                        it.copyToRealmOrUpdate(item)
                    } else {
                        it.copyToRealm(item)
                    }
                }
            }
        }
    }

    // Get tables
    /////////////
    private val TAG_WORK_GET_TABLES = "GetTableDefinitionJob"

    private fun getTables() {
        WorkManager.getInstance()
                .beginUniqueWork(TAG_WORK_GET_TABLES, ExistingWorkPolicy.REPLACE, getTablesRequest(UserManager.getUsername(), UserManager.getPassword(), UserManager.getJWT()))
                .enqueue()
    }


    private fun getTablesInputData(email: String?, password: String?, jwt: String?): Data {
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .build()
    }

    private fun getTablesRequest(email: String?, password: String?, jwt: String?): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(GetTableDefinitionJob::class.java)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag("get_tables_job")
                .setInputData(getTablesInputData(email, password, jwt))
                .build()
    }

    // Get cache
    ////////////
    private val TAG_WORK_GET_CACHE = "GetCacheTag"

    private fun getCache(context: Context) {
        // Space the cache may use
        val availableSpace = CacheFileManager.getMaxSpaceAllowed(context)

        WorkManager.getInstance()
                .beginUniqueWork(TAG_WORK_GET_CACHE, ExistingWorkPolicy.REPLACE, getCacheRequest(UserManager.getUsername(), UserManager.getPassword(), UserManager.getJWT(), availableSpace))
                .enqueue()
    }

    /**
     * Uses the same credential keys as the other requests, plus the cache space limit stored as a
     * Long.
     */
    private fun getCacheInputData(email: String?, password: String?, jwt: String?, availableSpace: Long): Data {
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .putLong("input_data_available_space", availableSpace)
                .build()
    }

    private fun getCacheRequest(email: String?, password: String?, jwt: String?, availableSpace: Long): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(GetCacheJob::class.java)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag("get_cache_job")
                .setInputData(getCacheInputData(email, password, jwt, availableSpace))
                .build()
    }

    // Update
    /////////
    fun update(context: Context) {
        // Each call starts its own unique work chain, so the three fetches run independently and
        // in no guaranteed order.
        getForms()
        getTables()
        getCache(context)
    }

    fun clear() {
        // Empties the client database first and then the admin database.
        ClientDatabaseManager.clear()
        AdminDatabaseManager.clear()
    }

    // Update Worker
    ////////////////
    private val TAG_WORKER_UPDATE_JOB = "UpdateJobTag"
    private val TAG_JOB_UPDATE = "WORKER_JOB_UPDATE"

    fun updateWork() {
        // REPLACE swaps any existing periodic job of this name for one built from the current
        // credentials, so calling this after the credentials change makes the job use the new
        // ones.
        WorkManager.getInstance()
                .enqueueUniquePeriodicWork(TAG_WORKER_UPDATE_JOB, ExistingPeriodicWorkPolicy.REPLACE, getUpdateWorker(UserManager.getUsername(), UserManager.getPassword(), UserManager.getJWT()))
    }

    private fun getUpdateWorker(email: String?, password: String?, jwt: String?): PeriodicWorkRequest {
        // The repeat interval is 180 seconds and a connected network is required. The input data
        // comes from getFormsInputData, which writes the same keys as the other builders.
        return PeriodicWorkRequest.Builder(UpdateJob::class.java, 180L, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag(TAG_JOB_UPDATE)
                .setInputData(getFormsInputData(email, password, jwt))
                .build()
    }
}
