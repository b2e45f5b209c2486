/*
 * Starts the login screen under Robolectric and keeps the main looper turning, so the app stays
 * live against the test server. It prints where the page and the API answer and what the login
 * form shows.
 */
package fr.obderia.sinimo

import android.os.Looper
import kotlinx.android.synthetic.main.activity_login.loginBtn
import kotlinx.android.synthetic.main.activity_login.passwordEt
import kotlinx.android.synthetic.main.activity_login.usernameEt
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start command (README), not a test: the app with its launcher screen, against the stubs/
 * server, running until stopped.
 */
class AppLauncher : SinImoTest() {

    @Test
    fun run() {
        // A null stream stops Robolectric copying log output to the console.
        ShadowLog.stream = null
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("SinImo runs: its page on http://127.0.0.1:8080/, its API server on ${server.apiUrl()}")
        println("Login screen: ${login.usernameEt.hint} [${login.usernameEt.text}], " +
            "${login.passwordEt.hint} [${login.passwordEt.text}], button «${login.loginBtn.text}»")
        // Never returns: every 50 ms the queued main-thread work runs, until the process is
        // stopped.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
