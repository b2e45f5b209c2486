/*
 * Builds notifications from a NotificationData value. From Android O on, the channel named in that
 * value is registered first, and the builder is tied to its id. On older versions the channel
 * fields are unused.
 */
package fr.obderia.sinimo.managers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import fr.obderia.sinimo.managers.data.NotificationData

object SinimoNotificationManager {

    /**
     * The channel is registered on every call. On Android, registering an existing channel id
     * again does not reset the importance or vibration a user has changed.
     */
    fun createNotification(context: Context,notificationManager:NotificationManager,notificationData: NotificationData): Notification {

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            setNotificationChannel(notificationManager,notificationData)
        }

        return getNotificationBuilder(context,notificationData)
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.content)
                .build()

    }

    private fun getNotificationBuilder(context: Context,notificationData: NotificationData): Notification.Builder {
        // The channel-id constructor exists only from API 26, so older versions use the deprecated
        // single-argument builder.
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            Notification.Builder(context,notificationData.channelId)
                    .setSmallIcon(notificationData.icon)
                    .setTicker("")
        } else {
            Notification.Builder(context)
                    .setSmallIcon(notificationData.icon)
                    .setTicker("")
        }
    }

    /**
     * This can be called on its own to set up the channel ahead of time, and it does nothing below
     * API 26.
     */
    fun setNotificationChannel(notificationManager:NotificationManager, notificationData: NotificationData) {

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val notificationChannel = NotificationChannel(
                    notificationData.channelId,
                    notificationData.channelName,
                    notificationData.importance
            )
            notificationChannel.description = notificationData.channelDescription
            notificationChannel.enableVibration(notificationData.vibration)
            notificationChannel.lockscreenVisibility = notificationData.visibility

            notificationManager.createNotificationChannel(notificationChannel)

        }


    }

}
