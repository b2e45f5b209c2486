package fr.obderia.sinimo

import android.view.View
import fr.obderia.sinimo.utils.PathFile
import java.io.File
import kotlinx.android.synthetic.main.activity_login.loginBtn
import kotlinx.android.synthetic.main.activity_login.usernameEt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : SinImoTest() {

    @Test
    fun appStartsWithItsWebBuildServedAndTheLoginScreen() {
        assertTrue(File(app.filesDir, "web/14/14.0.6/dist/index.html").exists())
        val (code, page) = get("")
        assertEquals(200, code)
        assertTrue(page.contains("nxDeviceStatus"))

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, login.usernameEt.visibility)
        assertEquals(View.VISIBLE, login.loginBtn.visibility)
    }
}
