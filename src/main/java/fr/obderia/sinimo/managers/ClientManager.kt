/*
 * Queues background fetches of a client's record, app-client record and credit, one WorkManager
 * job type per kind. Each public call builds a one-time request that waits for a connected network
 * and carries the current username, the client id and the JWT as input data. Each request is then
 * enqueued as unique work named after the job and the client id. The three request builders and
 * three input-data builders differ only in worker class and tag, and all use the same input keys.
 */
package fr.obderia.sinimo.managers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import fr.obderia.sinimo.api.jobs.GetAppClientJob
import fr.obderia.sinimo.api.jobs.GetClientCreditJob
import fr.obderia.sinimo.api.jobs.GetClientJob

object ClientManager {

    fun callClient(clientId: Int) {

        // With ExistingWorkPolicy.KEEP, if work named "GetClientJob42Job" for client 42 is still
        // pending or running, this new request is dropped rather than queued twice; calls for
        // different client ids run independently.
        WorkManager.getInstance()
                .beginUniqueWork("GetClientJob{clientId}Job".replace("{clientId}", clientId.toString()),
                        ExistingWorkPolicy.KEEP, getClientRequest(clientId, UserManager.getJWT()))
                .enqueue()

    }

    /**
     * The username is read here and the JWT is passed in from the caller, so the job gets both
     * values as they stand when the request is built, not when it later runs.
     */
    private fun getClientInputData(clientId: Int, jwt: String): Data =
            Data.Builder().apply {
                this.putString("input_data_email", UserManager.getUsername())
                this.putInt("input_data_client_id", clientId)
                this.putString("input_data_jwt", jwt)
            }.build()

    private fun getClientRequest(clientId: Int, jwt: String): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(GetClientJob::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("get_client_job_$clientId")
                    .setInputData(getClientInputData(clientId, jwt))
                    .build()

    fun callAppClient(clientId: Int) {

        WorkManager.getInstance()
                .beginUniqueWork("GetAppClientJob{clientId}Job".replace("{clientId}", clientId.toString()),
                        ExistingWorkPolicy.KEEP, getAppClientRequest(clientId, UserManager.getJWT()))
                .enqueue()
    }

    private fun getAppClientInputData(clientId: Int, jwt: String): Data =
            Data.Builder().apply {
                this.putString("input_data_email", UserManager.getUsername())
                this.putInt("input_data_client_id", clientId)
                this.putString("input_data_jwt", jwt)
            }.build()

    private fun getAppClientRequest(clientId: Int, jwt: String): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(GetAppClientJob::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("get_app_client_job_$clientId")
                    .setInputData(getAppClientInputData(clientId, jwt))
                    .build()

    fun callClientCredit(context: Context, clientId: Int) {

        // Unlike the other two calls, this one gets WorkManager from the given context.
        WorkManager.getInstance(context)
                .beginUniqueWork("GetClientCreditJob{clientId}Job".replace("{clientId}", clientId.toString()),
                        ExistingWorkPolicy.KEEP, getClientCreditRequest(clientId, UserManager.getJWT()))
                .enqueue()

    }

    private fun getClientCreditInputData(clientId: Int, jwt: String): Data =
            Data.Builder().apply {
                this.putString("input_data_email", UserManager.getUsername())
                this.putInt("input_data_client_id", clientId)
                this.putString("input_data_jwt", jwt)
            }.build()

    private fun getClientCreditRequest(clientId: Int, jwt: String): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(GetClientCreditJob::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("get_client_credit_job_$clientId")
                    .setInputData(getClientCreditInputData(clientId, jwt))
                    .build()

}
