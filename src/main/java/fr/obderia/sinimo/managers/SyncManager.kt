/*
 * Stores the outcome of each sync request as a RequestState record in Realm. checkSync reads those
 * records back and posts one overall SyncStatus on the EventBus. A record in the TRYING state
 * outranks any failure, and a failure is reported only when nothing is running.
 */
package fr.obderia.sinimo.managers

import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.save
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncStatus
import fr.obderia.sinimo.utils.Channels
import org.greenrobot.eventbus.EventBus

object SyncManager {

    private const val TAG = "SyncManager"

    /**
     * Each call saves a new RequestState with every field set from the arguments.
     */
    fun update(request: String, table: String, method: String, data: String? = null, success: Boolean, state: RequestState.State, statusCode: Int, error: String, ts: Long) {
        RequestState().apply {
            this.request = request
            this.table = table
            this.method = method
            this.success = success
            this.error = error
            this.state = state
            this.timestamp = ts
            this.data = data
            this.statusCode = statusCode
        }.save()
    }

    /**
     * The two groups are combined with AND: unsuccessful, CANCELED, and a status outside 400–499.
     * For example, 503 is counted and 404 is not.
     */
    private fun getErrorStates(): List<RequestState> = RequestState().query {
        beginGroup().equalTo("success", false).equalTo("_state", "CANCELED").endGroup()
                .beginGroup().not().between("statusCode", 400, 499).endGroup()
    }

    private fun checkRunning(): List<RequestState> = RequestState().query {
        equalTo("_state", "TRYING")
    }

    /**
     * Exactly one status is posted per call, checked in the order PENDING, FAILURE, SUCCESS.
     */
    fun checkSync() {
        val pending = checkRunning()
        val failures = getErrorStates()
        if (pending.isNotEmpty()) {
            EventBus.getDefault().post(SyncStatus(Channels.getSynchroChannel(Channels.SyncStatus.PENDING)))
        } else if (failures.isNotEmpty()) {
            // Report the error of the most recent failed request
            var max: RequestState? = null
            // The strict comparison keeps the first record met when two share a timestamp. For
            // example, timestamps 5, 9 and 9 report the first 9.
            for (request in failures) {
                if (max == null) {
                    max = request
                } else {
                    if (max.timestamp < request.timestamp)
                        max = request
                }
            }

            val error = max?.error ?: ""
            EventBus.getDefault().post(SyncStatus(Channels.getSynchroChannel(Channels.SyncStatus.FAILURE), error))
        } else {
            EventBus.getDefault().post(SyncStatus(Channels.getSynchroChannel(Channels.SyncStatus.SUCCESS)))
        }
    }

}
