/*
 * Shows a review prompt at most once every six months, using a timestamp stored in shared
 * preferences. requestReviewIfNeeded checks the date, and showReviewDialog writes the new
 * timestamp before the prompt appears. The positive choice starts the Play in-app review flow
 * through requestReview and launchReview. The negative choice builds a feedback email from the
 * first stored user and client records. If no activity accepts the SENDTO intent, openReviewMail
 * falls back to openMailer, which sends a mailto VIEW intent instead.
 */
package fr.obderia.sinimo.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.UserModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import timber.log.Timber

/**
 * Takes an Activity, not a plain Context, because launchReviewFlow and the Material dialog both
 * need an activity to display over.
 */
class ReviewManagement(private val context: Activity) {
    /**
     * Lazy, so the Play review manager is only created once a review is actually requested.
     */
    private val reviewManager: ReviewManager by lazy { ReviewManagerFactory.create(context) }
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            "sinimo_preferences",
            Context.MODE_PRIVATE
        )
    }

    private var previewTimestamp: Long = 0
    /**
     * Reads and writes go straight to preferences, so the value survives restarts. The default of
     * 0 means the prompt has never been shown.
     */
    private var savedTimestamp: Long
        get() {
            return preferences.getLong("review_timestamp", 0)
        }
        set(value) {
            preferences.edit().putLong("review_timestamp", value).apply()
            previewTimestamp = value
        }
    /**
     * The stored millis are turned into a UTC calendar date and compared with today minus six
     * months. The default 0 becomes 1970-01-01, so the first call is always true. A timestamp
     * whose date equals the threshold is not before it, so the prompt waits one more day.
     */
    private val shouldRequestReview: Boolean
        get() {
            val sixMonths: LocalDate = LocalDate.now().minusMonths(6)
            return Instant.ofEpochMilli(savedTimestamp)
                .atZone(ZoneId.of("UTC"))
                .toLocalDate()
                .isBefore(sixMonths)
        }

    fun requestReviewIfNeeded() {
        if (shouldRequestReview) {
            showReviewDialog()
        }
    }

    private fun showReviewDialog() {
        // Saved before the dialog opens, so dismissing it or choosing either button still starts
        // the six-month wait.
        savedTimestamp = System.currentTimeMillis()
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Review_dialog_title)
            .setMessage(R.string.Review_dialog_message)
            .setPositiveButton(R.string.Review_dialog_action_positive) { _, _ -> requestReview() }
            .setNegativeButton(R.string.Review_dialog_action_negative) { _, _ -> openReviewMail() }
            .show()
    }

    private fun requestReview() {
        // The request is asynchronous; the ReviewInfo is only usable inside the completion
        // listener.
        val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                launchReview(reviewInfo)
            } else {
                // There was some problem, continue regardless of the result.
                val reviewErrorCode =
                    (task.exception as? ReviewException)?.errorCode
                Timber.e("RequestReview exception $reviewErrorCode, exception : ${task.exception?.message}")
                // Only this exact message text produces the toast; every other failure is only
                // logged, and the user sees nothing.
                if (task.exception?.message == "Failed to bind to the service.") {
                    Toast.makeText(context, "Merci !", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun launchReview(reviewInfo: ReviewInfo) {
        // The listener does nothing, so the app carries on whatever the review flow's outcome.
        val flow = reviewManager.launchReviewFlow(context, reviewInfo)
        flow.addOnCompleteListener { _ ->
            // The flow has finished. No matter the result, we continue our app flow.
        }
    }

    private fun openReviewMail() {
        // queryFirst may return null, and blank fields count as missing. Either case puts a
        // bracketed placeholder in the message. The first element already starts with "* " and the
        // join adds "\n* ", so every line is bulleted.
        val user = UserModel().queryFirst()
        val client = AppClientModel().queryFirst()
        var message = arrayOf(
            "* ${user?.firstName?.ifBlank { null } ?: "<Prénom>"} ${user?.lastName?.ifBlank { null } ?: "<Nom>"}",
            user?.login?.ifBlank { null } ?: "<Email>",
            "agence ${client?.company?.ifBlank { null } ?: "<Agence>" }",
        ).joinToString("\n* ")
        // A SENDTO intent with a bare mailto: URI only matches email apps. If startActivity
        // throws, the same message goes to openMailer.
        try {
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:")
            i.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf<String>("support@app.example")
            )
            i.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.Review_email_subject)
            )
            i.putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.Review_email_content, message)
            )
            context.startActivity(i)
        } catch (ex: Exception) {
            openMailer(message)
            ex.printStackTrace()
        }
    }

    private fun openMailer(body: String) {
        try {
            val to = "support@app.example"
            val action: String = Intent.ACTION_VIEW
            val subject: String = context.getString(R.string.Review_email_subject)
            // Subject and body are carried both in the URI query and as extras, so the mail app
            // can read either one.
            val uri = "mailto:$to?subject=$subject&body=$body"

            val emailIntent = Intent(action)
            // NEW_TASK starts the mail app in its own task.
            emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            emailIntent.data = Uri.parse(uri)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
            // The message built by openReviewMail always contains text, even when it holds only
            // placeholders, so this branch runs for that caller.
            if (body.isNotBlank()) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            }
            context.startActivity(emailIntent)
        } catch (ex: java.lang.Exception) {
            // Failures here are printed and swallowed, so the user gets no feedback if no mail app
            // opens.
            ex.printStackTrace()
        }
    }


}
