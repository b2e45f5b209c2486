/*
 * Refreshes the user through UserManager and then the tables through TableManager, and returns
 * success once both calls return.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import fr.obderia.sinimo.managers.TableManager
import fr.obderia.sinimo.managers.UserManager

class UpdateJob(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    companion object {
        const val TAG = "WORKER_JOB_UPDATE"
    }

    override fun doWork(): Result {
        UserManager.callUser(applicationContext)
        TableManager.update(applicationContext)
        return Result.success()
    }

}
