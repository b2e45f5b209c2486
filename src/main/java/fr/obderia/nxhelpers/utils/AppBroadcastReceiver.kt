/*
 * Forwards each received broadcast's context and intent, either possibly null, unchanged to the
 * biConsumer callback.
 */
package fr.obderia.nxhelpers.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppBroadcastReceiver(private val biConsumer: (Context?, Intent?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        biConsumer.invoke(context, intent)
    }
}
