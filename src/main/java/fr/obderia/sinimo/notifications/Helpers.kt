/*
 * Builds topic and channel names from a string, and subscribes or unsubscribes this device to the
 * Firebase Cloud Messaging topic that the string names.
 */
package fr.obderia.sinimo.notifications

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

fun String.getClientTopic(): String = "PROD_user_${this}"

/**
 * The returned task completes asynchronously, so callers listen on it for the outcome.
 */
fun String.subscribeToTopic(): Task<Void> {
    val firebaseMessaging = FirebaseMessaging.getInstance()
    return firebaseMessaging.subscribeToTopic(this)
}

fun String.unsubscribeFromTopic(): Task<Void> {
    val firebaseMessaging = FirebaseMessaging.getInstance()
    return firebaseMessaging.unsubscribeFromTopic(this)
}


fun String.getPathNameChannel(): String = "href:$this"

const val NEW_CONTENT_CHANNEL = "event:contentAvailable"
const val RESUME_CHANNEL = "event:resume"
