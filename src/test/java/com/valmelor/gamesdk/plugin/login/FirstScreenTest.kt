package com.valmelor.gamesdk.plugin.login

import android.widget.EditText
import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.startNext
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstScreenTest {

    private fun LoginActivity.screen() = supportFragmentManager.findFragmentById(R.id.main_container)

    @Test
    fun nothingStoredShowsRegistrationWithGeneratedAccountAndBackShowsLogin() {
        val game = startGame()
        XKGameSdk.login()
        val login = startNext<LoginActivity>(game)
        waitUntil { login.screen() is RegisterFragment }

        val view = login.screen()!!.view!!
        val username = view.findViewById<EditText>(R.id.edit_username).text.toString()
        val password = view.findViewById<EditText>(R.id.edit_password).text.toString()
        assertTrue(username, username.matches(Regex("xk\\d{10}")))
        assertTrue(password, password.matches(Regex("\\d{6}")))

        login.onBackPressed()
        waitUntil { login.screen() is LoginFragment }
        assertEquals(false, login.isFinishing)
    }
}
