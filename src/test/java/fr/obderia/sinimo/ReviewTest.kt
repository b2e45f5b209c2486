package fr.obderia.sinimo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.managers.data.AppClientModel
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ReviewTest : SinImoTest() {

    private var startedAt = 0L
    private val preferences get() = app.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE)

    /** The main screen starts with the review date stored [daysAgo] (as it is when null). */
    private fun start(intent: Intent, daysAgo: Long?) {
        shown()?.dismiss()
        startedAt = System.currentTimeMillis()
        open(MainActivity::class.java, intent)
        // The agency the support mail names is fetched first.
        waitFor { AppClientModel().queryFirst() != null }
        if (daysAgo != null) preferences.edit()
            .putLong("review_timestamp", LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo).toEpochDay() * 86_400_000).commit()
    }

    private fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /** The review dialog, once shown within 8 s, or null. */
    private fun reviewDialog(): AlertDialog? {
        runCatching { waitFor(8) { shown() != null } }
        return shown()
    }

    @Test
    fun promptAfterSixMonthsOpensTheSupportMailWithUserAndAgency() {
        val intent = login()
        start(intent, 200)
        val dialog = reviewDialog()!!
        assertTrue(System.currentTimeMillis() - startedAt >= 5_000)
        assertTrue(System.currentTimeMillis() - preferences.getLong("review_timestamp", 0) < 60_000)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        var mail: Intent? = null
        waitFor { mail = shadowOf(app).nextStartedActivity; mail?.action == Intent.ACTION_SENDTO }
        assertEquals("mailto:", mail!!.dataString)
        assertEquals("support@app.example", mail!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(
            "* Camille Martin\n* agent@agence-exemple.test\n* agence Agence Exemple SARL"))

        // The date is stored: the next start asks nothing.
        start(intent, null)
        assertNull(reviewDialog())
    }

    @Test
    fun noPromptWithinSixMonthsAndTheStoreFlowFailsWithoutPlayStore() {
        val intent = login()
        // The date the first start stores is six months ago to the day: not over.
        start(intent, null)
        assertNull(reviewDialog())

        start(intent, 190)
        val dialog = reviewDialog()!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The store's review flow is asked for; without the Play Store it fails and the app goes on.
        waitFor { ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") } }
        waitFor { ShadowLog.getLogsForTag("PlayCore").any { it.type == Log.ERROR } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
