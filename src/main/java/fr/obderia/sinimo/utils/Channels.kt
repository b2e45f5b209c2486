/*
 * Defines the channel keys for messages sent from the device to the web view and forwards messages
 * to DeviceToWebview. The sync channel is a template whose {status} part is filled from a
 * SyncStatus.
 */
package fr.obderia.sinimo.utils

import android.app.Activity
import android.webkit.WebView
import fr.obderia.sinimo.interfaces.DeviceToWebview
import timber.log.Timber

class Channels {
    enum class CHANNELS(val key: String) {
        USER_CHANGED("user:userChanged"),
        USER_INFO("user:userInfos"),
        SYNCHRO("synchro:{status}"),
        USER_CLIENT("user:agencyInfos"),
        USER_CLIENT_CREDIT("user:subscriptionInfos"),
        ACTION_GO_BACK("actions:goBack")
    }
    enum class SyncStatus(val channelPart: String) {
        PENDING("pending"),
        SUCCESS("success"),
        FAILURE("failure"),
        OFFLINE("offline")
    }
    companion object {
        /**
         * Example: SyncStatus.SUCCESS turns "synchro:{status}" into "synchro:success".
         */
        fun getSynchroChannel(status:SyncStatus): String {
            return CHANNELS.SYNCHRO.key.replace("{status}",status.channelPart)
        }
        /**
         * Logs the channel and payload, then delegates the delivery to
         * DeviceToWebview.postMessage.
         */
        fun postMessageToWebView(context:Activity, view:WebView, channel:String, data:String) {
            Timber.d("channel $channel data $data")
            DeviceToWebview.postMessage(context,view,channel,data)
        }
    }
}
