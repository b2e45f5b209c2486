/*
 * Drives LoginActivity under Robolectric against the test server. It covers a login that hands
 * over to MainActivity and schedules the sync jobs, local checks on empty fields, error messages
 * from the server and while offline, replay of stored credentials, and the confirmation needed
 * before another user logs in. The helpers fill and submit the form, wait for the next started
 * activity, read the snackbar text and tell whether this screen shows a progress dialog. Tests
 * that call login() first start from a stored session.
 */
package fr.obderia.sinimo

import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.ClientCreditModel
import fr.obderia.sinimo.managers.data.IntentNotifData
import fr.obderia.sinimo.managers.data.UserModel
import fr.obderia.sinimo.utils.SinImoUtils
import java.util.Base64
import kotlinx.android.synthetic.main.activity_login.loginBtn
import kotlinx.android.synthetic.main.activity_login.passwordEt
import kotlinx.android.synthetic.main.activity_login.usernameEt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : SinImoTest() {
    private fun screen(intent: Intent? = null) = open(LoginActivity::class.java, intent)

    /**
     * The default password is the test server user's, so submit(AGENT) alone is a valid login.
     */
    private fun LoginActivity.submit(user: String, password: String = "Demo-1234") {
        usernameEt.setText(user)
        passwordEt.setText(password)
        loginBtn.performClick()
    }

    private fun nextActivity(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so each call consumes
        // one. The loop polls until the asynchronous login starts an activity.
        waitFor(60) { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Returns null while no snackbar is shown, which the waits use as their condition.
     */
    private fun LoginActivity.snackbar(): String? =
        findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Whether this screen shows a dialog (its progress HUD). */
    private fun LoginActivity.busy() =
        ShadowDialog.getShownDialogs().any { it.isShowing && (it.context as ContextWrapper).baseContext === this }

    /** The ids of the jobs WorkManager holds with [tag] (it keeps them across the tests of a run). */
    private fun works(tag: String) = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().map { it.id }

    @Test
    fun loginWithTheServersUserOpensTheMainScreen() {
        val syncs = listOf("get_forms_job", "get_tables_job", "get_cache_job")
        // WorkManager keeps jobs between tests, so the ids already present are recorded first and
        // only new ones count as enqueued by this login.
        val before = syncs.flatMap { works(it) }
        // The pathname extra must reach MainActivity inside IntentNotifData.
        val launch = Intent(app, LoginActivity::class.java).putExtra("pathname", "/mandats/12")
        screen(launch).submit(AGENT)
        val next = nextActivity()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("/mandats/12", next.getParcelableExtra<IntentNotifData>(MainActivity.EXTRA_INTENT_NOTIF_DATA)!!.pathName)
        // Because the default is true, this passes only if the extra is present and false, meaning
        // the same user keeps the cache.
        assertFalse(next.getBooleanExtra("extra_clear_cache", true))
        assertTrue(UserManager.isLogged())
        assertTrue(UserManager.getJWT().isNotEmpty())
        syncs.forEach { assertTrue(it, (works(it) - before).isNotEmpty()) }

        // The main screen fetches the user, then the agency and its credit.
        open(MainActivity::class.java, next)
        // Polls until both the agency and its credit are stored in Realm.
        waitFor(60) { AppClientModel().queryFirst() != null && ClientCreditModel().queryFirst() != null }
        assertEquals(AGENT, UserModel().queryFirst()!!.login)
    }

    @Test
    fun emptyFieldsAreMarkedAndNothingIsSent() {
        val login = screen()
        login.submit("", "")
        // Both fields get the same required message. The second submit leaves it only on the
        // still-empty password field.
        val required = app.getString(R.string.error_1002)
        assertEquals(required, login.usernameEt.error)
        assertEquals(required, login.passwordEt.error)
        login.submit(AGENT, "")
        assertEquals(required, login.passwordEt.error)
        // Nothing was sent, so no progress dialog is shown.
        assertFalse(login.busy())
    }

    @Test
    fun wrongPasswordShowsTheErrorOfTheServersCode() {
        val login = screen()
        login.submit(AGENT, "wrong")
        waitFor { login.snackbar() != null }
        // The server's refusal code selects the matching string resource.
        assertEquals(app.getString(R.string.error_12001), login.snackbar())
        assertFalse(login.busy())
        assertFalse(UserManager.isLogged())
    }

    @Test
    fun offlineOnlyTheStoredCredentialsLogIn() {
        login()
        UserManager.logout(app)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A null active network makes the app treat the device as offline. Only the credentials
        // stored at the earlier login are then checked, on the device, and a wrong password gets
        // error_1024.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val login = screen()
        login.submit(AGENT, "wrong")
        waitFor { login.snackbar() != null }
        assertEquals(app.getString(R.string.error_1024), login.snackbar())
        assertFalse(login.busy())
        // The stored password passes while offline and opens the main screen.
        login.submit(AGENT)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun whenLoggedTheStoredCredentialsAreReplayed() {
        login()
        val login = screen()
        // With a stored session, opening the screen fills the username and moves on with no click.
        assertEquals(AGENT, login.usernameEt.text.toString())
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        // Tokens are base64url: a payload holding its digits '-' and '_' is read
        val payload = Base64.getUrlEncoder().encodeToString("""{"first_name":"Zoé ~?>"}""".toByteArray())
        // getObjectFromJwt reads the middle of the three dot-separated parts as the payload.
        assertEquals("Zoé ~?>", SinImoUtils.getObjectFromJwt("e30.$payload.s").first_name)
    }

    @Test
    fun anotherUserConfirmsAndStartsFromClearedData() {
        login()
        // The forms sync stored a last-update time. Changing the user must reset it to 0.
        assertTrue(Prefs.getLong("last_update_ObjectForm_m1", 0) > 0)
        UserManager.logout(app)

        // Cancelling the user change leaves the screen ready for another try.
        val login = screen()
        // A user other than the stored one brings up a confirmation dialog, and its negative
        // button cancels the change.
        login.submit(TRAINEE)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // The trainee's token does not grant access: the dialog shows and the session ends.
        login.submit(TRAINEE)
        // Confirming clears the stored data before access is checked, so even a refused user
        // leaves the key at 0 and no activity is started.
        confirmUserChange()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(app.getString(R.string.access_not_granted_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(UserManager.isLogged())
        assertEquals(0L, Prefs.getLong("last_update_ObjectForm_m1", 0))
        assertNull(shadowOf(app).nextStartedActivity)

        // The agent is again a different user, so confirmation is needed once more. The main
        // screen is then told to clear its cache.
        login.submit(AGENT)
        confirmUserChange()
        val next = nextActivity()
        assertTrue(next.getBooleanExtra("extra_clear_cache", false))
        assertEquals(AGENT, UserManager.getUsername())
    }

    /**
     * Fails unless the latest dialog is a MaterialDialog that is showing, then confirms through
     * its positive button.
     */
    private fun confirmUserChange() {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    companion object {
        /**
         * Logins known to the test server. The app refuses access to TRAINEE's session after
         * login.
         */
        const val AGENT = "agent@agence-exemple.test"
        const val TRAINEE = "stagiaire@agence-exemple.test"
    }
}
