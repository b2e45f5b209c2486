package fr.obderia.sinimo

import fr.obderia.sinimo.managers.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : SinImoTest() {

    @Test
    fun loginWithTheServersUserOpensTheMainScreen() {
        val next = login()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(UserManager.isLogged())
    }
}
