/*
 * Turns incoming Firebase Cloud Messaging traffic into system notifications and passes it to
 * optional hooks on NxNotification. A message with a notification payload gets its title and body
 * resolved, possibly from string resources in the launcher package, and is handed to the
 * handleData hook. What the hook returns, or a plain title and body default, then drives
 * sendNotification. That method reads style, channel, badge number and tap intent from the result,
 * registers the channel on Android 8 and later, and posts the notification. Data-only messages
 * reach only the hook and show nothing.
 */
package fr.obderia.nxnotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fr.obderia.nxnotification.NxNotification.NotificationData
import fr.obderia.nxnotification.NxNotification.NotificationHandledData
import fr.obderia.nxnotification.NxNotification.NotificationHandledData.NotificationContent

import java.util.Date

/**
 * Each callback works on its own message and keeps no state between calls.
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)

        // A new registration token is forwarded only when a callback is set; otherwise it is
        // dropped.
        NxNotification.onNewToken?.let { implementation -> implementation(newToken) }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification

        // Only messages carrying a notification payload are shown; data-only messages take the
        // else branch.
        if (null != notification) {
            val originalTitle = remoteMessage.notification?.title ?: ""
            val originalBody = remoteMessage.notification?.body ?: ""
            val titleKey: String? = notification.titleLocalizationKey
            val titleArgs: Array<String>? = notification.titleLocalizationArgs
            val bodyKey: String? = notification.bodyLocalizationKey
            val bodyArgs: Array<String>? = notification.bodyLocalizationArgs
            var title = when {
                // A non-empty localization key wins over the plain title. The key must name a
                // string in the launcher package, else the plain title is kept.
                !TextUtils.isEmpty(titleKey) -> {
                    getStringResourceByName(key = titleKey!!, args = titleArgs) ?: originalTitle
                }
                else -> {
                    originalTitle
                }
            }
            var body = when {
                !TextUtils.isEmpty(bodyKey) -> getStringResourceByName(
                    key = bodyKey!!,
                    args = bodyArgs
                ) ?: originalBody
                else -> {
                    originalBody
                }
            }

            // The hook receives the already resolved texts together with the raw data map.
            val data = NotificationData(title = title, body = body, data = remoteMessage.data)

            // Without a handleData hook, the title and body built above are shown.
            val handledData = NxNotification.handleData?.invoke(data) ?: NotificationHandledData(
                notificationContent = NotificationContent(
                    title = title,
                    body = body
                ),
            )
            sendNotification(notificationHandledData = handledData)

        } else {

            // For a data-only message the hook still sees the data, with empty texts, but its
            // result is ignored, so nothing is posted.
            val data = NotificationData(
                title = "",
                body = "",
                data = remoteMessage.data
            )

            NxNotification.handleData?.invoke(data)

        }


    }

    /**
     * Looks up a string by name in the launcher package and formats it with the given arguments.
     * For example, a resource "%1$s new messages" with args ["3"] gives "3 new messages".
     */
    private fun getStringResourceByName(
        key: String,
        args: Array<String>? = null
    ): String? {
        // getIdentifier returns 0 for an unknown name, which gives null: the caller then shows
        // the plain text.
        val resId = resources.getIdentifier(
            key,
            "string",
            NxNotification.launcherPackageName
        ).takeIf { it != 0 } ?: return null
        // Les arguments de localisation sont passés un par un au format
        return if (args.isNullOrEmpty()) getString(resId) else getString(resId, *args)
    }

    /**
     * Resolves a color resource by name in the launcher package and returns the color value
     * itself, not its id.
     */
    private fun getColorResourceByName(
        key: String
    ): Int {
        return ContextCompat.getColor(
            this, resources.getIdentifier(
                key,
                "color",
                NxNotification.launcherPackageName
            )
        )
    }

    /**
     * Returns only the drawable's resource id, which is what setSmallIcon takes.
     */
    private fun getDrawableResourceByName(
        key: String
    ): Int {
        return resources.getIdentifier(key, "drawable", NxNotification.launcherPackageName)
    }

    /**
     * An empty icon and color make sendNotification fall back to the bundled icon and leave the
     * accent color unset.
     */
    private val defaultStyle: NotificationHandledData.Customization
        get() = NotificationHandledData.Customization(
            icon = "",
            color = "",
            colorized = false,
        )


    private fun sendNotification(notificationHandledData: NotificationHandledData) {
        val style = notificationHandledData.customization ?: defaultStyle

        // Obtenir l'intent d'action en fonction des données de la notification
        val actionIntent = notificationHandledData.intentAction
        val intent = actionIntent?.intent
        // With CLEAR_TOP, if the target activity already runs in the task, the activities above it
        // are closed and the intent goes to that instance.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The builder keeps a single style, so this one, set last, must show the whole body too.
        val bigTextStyle =
            NotificationCompat.BigTextStyle().bigText(notificationHandledData.notificationContent.body)

        val channelData = notificationHandledData.channel

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        // The channel id here matches the one registered below in both cases: the custom id when
        // channel data exists, the default id otherwise. The content intent uses request code 0
        // with FLAG_UPDATE_CURRENT, so notifications with equal intents share one PendingIntent,
        // and its extras become those of the latest message. A null intent becomes an empty
        // Intent.
        val notificationBuilder = NotificationCompat.Builder(
            this,
            channelData?.channelId ?: getString(R.string.default_notification_channel_id)
        ).setSmallIcon(
            if (style.icon.isEmpty()) R.drawable.ic_notifications_black_24dp else getDrawableResourceByName(
                style.icon
            )
        ).setContentTitle(
            notificationHandledData.notificationContent.title
        )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    notificationHandledData.notificationContent.body
                )
            )
            .setColorized(style.colorized).setAutoCancel(true).setSound(defaultSoundUri)
            .also { notifBuilder -> // Ajouter le nombre s'il est défini
                if (notificationHandledData.number > -1) {
                    // A number of -1 or below means unset; 0 and above become the badge count.
                    notifBuilder.setNumber(notificationHandledData.number)
                }
            }.also { notifBuilder -> // Ajouter la couleur si elle est spécifiée
                if (style.color.isNotEmpty()) {
                    // A color name is resolved only when one is given.
                    val color = getColorResourceByName(style.color)
                    notifBuilder.setColor(color)
                }
            }.also { notifBuilder -> // Ajouter le style
                notifBuilder.setStyle(bigTextStyle)
            }.also { notifBuilder -> // Ajouter l'intention d'action si elle est non nulle
                notifBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent ?: Intent(),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8 (API 26); older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel? = getChannel(notificationChannelData = channelData)
            // Registering an existing channel id again keeps the user's settings for it; only
            // fields such as the name are updated.
            notificationManager.createNotificationChannel(channel ?: getDefaultChannel())
        }

        // Afficher la notification, avec un identifiant tiré de l'horodatage en secondes
        val timestamp = Date().time
        // The id is whole seconds since the epoch, wrapped into Int range. For example,
        // 3,000,000,000,000 ms gives 3,000,000,000 s, which modulo 2,147,483,647 is 852,516,353.
        // Two messages in the same second get the same id and tag, so the second replaces the
        // first.
        val channelNotifId = (((timestamp / 1000L) % Integer.MAX_VALUE).toInt())
        // The tag and id together identify the notification for later updates or cancellation.
        notificationManager.notify(
            getString(R.string.app_name),
            channelNotifId,
            notificationBuilder.build()
        )
    }

    /**
     * This is the fallback channel for messages without channel data. It uses the same default id
     * the builder falls back to.
     */
    private fun getDefaultChannel(): NotificationChannel =
        NotificationChannel(
            getString(R.string.default_notification_channel_id),
            getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setShowBadge(true)
        }


    /**
     * Returns null when no channel data was given, which lets the caller use the default channel.
     */
    private fun getChannel(notificationChannelData: NotificationHandledData.Channel?): NotificationChannel? {
        return notificationChannelData?.let {
            NotificationChannel(
                it.channelId,
                it.channelName,
                it.channelImportance
            ).apply {
                setShowBadge(it.showBadge)
            }
        }
    }
}
