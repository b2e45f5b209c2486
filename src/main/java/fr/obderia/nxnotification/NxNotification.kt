/*
 * Keeps process-wide notification settings in a singleton that one initialize call fills, plus
 * data classes for an incoming notification and for how it should be shown.
 */
package fr.obderia.nxnotification

import android.app.NotificationManager
import android.content.Intent
import android.os.Build

object NxNotification {
    var initialized = false
    var launcherPackageName: String = ""
    var handleData: ((NotificationData) -> NotificationHandledData)? = null
    var onNewToken: ((String) -> Unit)? = null
    /**
     * Each call overwrites all three settings and sets initialized, so omitting a callback resets
     * it to null.
     */
    fun initialize(launcherPackageName: String, handleData: ((NotificationData) -> NotificationHandledData)? = null, onNewToken: ((String) -> Unit)? = null) {
        initialized = true
        this.launcherPackageName = launcherPackageName
        this.handleData = handleData
        this.onNewToken = onNewToken
    }

    /**
     * number defaults to -1, and every other optional part defaults to null.
     */
    data class NotificationHandledData(
        var notificationContent: NotificationContent,
        var number: Int = -1,
        var channel: Channel? = null,
        var intentAction: IntentAction? = null,
        var customization: Customization? = null
    ) {
        data class Channel(
            val channelId: String,
            val channelName: String,
            val showBadge: Boolean = true
        ) {
            /**
             * Set from the running SDK: IMPORTANCE_DEFAULT on API 24 (N) and above, otherwise -1.
             */
            val channelImportance =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationManager.IMPORTANCE_DEFAULT else -1
        }

        data class NotificationContent(val title: String, val body: String)

        data class IntentAction(val intent: Intent, val flag: Int = Intent.FLAG_ACTIVITY_CLEAR_TOP)
        data class Customization(val icon: String, val color: String, val colorized: Boolean)
    }

    /**
     * data may be null, as well as empty.
     */
    data class NotificationData(var title: String, var body: String, val data: Map<String, String>? = null)
}
