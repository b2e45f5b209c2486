/*
 * Mutable holder for the values that build an Android notification and its channel: text, tag and
 * id, channel id, name and description, importance, vibration, visibility, icon and optional
 * progress.
 */
package fr.obderia.sinimo.managers.data

import android.app.Notification
import android.app.NotificationManager

/**
 * Defaults are importance NONE, public visibility, the system download icon, id 1, and progress
 * off with both values at 0.
 */
data class NotificationData(
    // Title

    var title: String = "",
    var content: String = "",
    var notificationTag  : String = "",
    var channelId: String = "",
    var channelName: String = "",
    var notificationId: Int = 1,
    var importance: Int = NotificationManager.IMPORTANCE_NONE,
    var vibration: Boolean = true,
    var visibility: Int = Notification.VISIBILITY_PUBLIC,
    var icon : Int = android.R.drawable.stat_sys_download,
    var channelDescription : String = "",
    var hasProgress: Boolean = false,
    var progress: Int = 0,
    var maxProgress: Int = 0){}
