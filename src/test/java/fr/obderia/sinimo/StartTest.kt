/*
 * Checks what the app holds after start-up: the 14.0.6 web build's index.html present in its
 * files, the review timestamp preference set, a non-empty Nx-App-Install default header, a 200
 * answer to get("") mentioning nxDeviceStatus, and a login screen with its username field and
 * button visible.
 */
package fr.obderia.sinimo

import android.content.Context
import android.view.View
import fr.obderia.sinimo.api.AppRetrofit
import fr.obderia.sinimo.utils.PathFile
import java.io.File
import java.time.LocalDate
import kotlinx.android.synthetic.main.activity_login.loginBtn
import kotlinx.android.synthetic.main.activity_login.usernameEt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : SinImoTest() {

    @Test
    fun appStartsWithItsWebBuildServedAndTheLoginScreen() {
        assertTrue(File(app.filesDir, "web/14/14.0.6/dist/index.html").exists())
        // The review prompt counts from six months back; every call says which install it comes from.
        val prefs = app.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE)
        // Epoch day times 86,400,000 ms is midnight UTC of that date; for example, epoch day
        // 19,000 gives 1,641,600,000,000.
        assertEquals(LocalDate.now().minusMonths(6).toEpochDay() * 86_400_000, prefs.getLong("review_timestamp", 0))
        assertTrue(AppRetrofit.getInstance().getDefaultHeaders()["Nx-App-Install"]!!.isNotEmpty())

        val (code, page) = get("")
        assertEquals(200, code)
        assertTrue(page.contains("nxDeviceStatus"))

        val login = open(LoginActivity::class.java)
        assertEquals(View.VISIBLE, login.usernameEt.visibility)
        assertEquals(View.VISIBLE, login.loginBtn.visibility)
    }
}
