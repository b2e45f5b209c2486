package fr.obderia.sinimo.broadcast

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import fr.obderia.sinimo.managers.SyncManager
import fr.obderia.sinimo.managers.data.SyncStatus
import fr.obderia.sinimo.utils.Channels

import org.greenrobot.eventbus.EventBus

/**
 * Follows the default network. When it comes back the current sync state is posted again
 * (SyncManager.checkSync); when it is lost the offline sync status is posted.
 */
class ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {

    private var enabled = false

    fun enable(context: Context) {
        if (enabled) return
        connectivity(context).registerDefaultNetworkCallback(this)
        enabled = true
    }

    fun disable(context: Context) {
        if (!enabled) return
        connectivity(context).unregisterNetworkCallback(this)
        enabled = false
    }

    override fun onAvailable(network: Network) {
        SyncManager.checkSync()
    }

    override fun onLost(network: Network) {
        EventBus.getDefault().post(SyncStatus(Channels.getSynchroChannel(Channels.SyncStatus.OFFLINE)))
    }

    private fun connectivity(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
