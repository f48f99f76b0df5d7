/*
 * Checks which screen LoginActivity opens first, depending on what AccountRepository holds.
 * Nothing stored leads to registration with a generated account, stored accounts without a
 * last-login record lead to the filled login form, and a last-login record leads to auto-login.
 * Back-press differs by screen. From registration it returns to the login form and keeps the
 * activity open. From the login form it reports failed to the host and finishes.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.RecordingListener
import com.valmelor.gamesdk.openLogin
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.screen
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.text
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstScreenTest {

    @Test
    fun nothingStoredShowsRegistrationWithGeneratedAccountAndBackShowsLogin() {
        val login = openLogin(startGame())
        waitUntil { login.screen() is RegisterFragment }

        val username = login.screen()!!.text(R.id.edit_username)
        val password = login.screen()!!.text(R.id.edit_password)
        // The username must be xk plus exactly 10 digits, for example xk0123456789, and the
        // password exactly 6 digits. The value is passed as the message so a mismatch shows what
        // was generated.
        assertTrue(username, username.matches(Regex("xk\\d{10}")))
        assertTrue(password, password.matches(Regex("\\d{6}")))

        login.onBackPressed()
        waitUntil { login.screen() is LoginFragment }
        assertFalse(login.isFinishing)
    }

    @Test
    fun storedAccountsWithoutLastLoginShowTheFilledLoginFormAndBackTellsTheHost() {
        val listener = RecordingListener()
        val game = startGame(listener)
        AccountRepository.getInstance().saveAccountRecord(AccountRecord("older01", "pw1111", null, "game"))
        AccountRepository.getInstance().saveAccountRecord(AccountRecord("newer01", "pw2222", null, "game"))
        val login = openLogin(game)
        // The fields fill in after the screen appears, so the wait covers both. With two accounts
        // stored, the form takes newer01, the one saved last.
        waitUntil { login.screen() is LoginFragment && login.screen()!!.text(R.id.edit_username).isNotEmpty() }
        assertEquals("newer01", login.screen()!!.text(R.id.edit_username))
        assertEquals("pw2222", login.screen()!!.text(R.id.edit_password))

        login.onBackPressed()
        assertEquals(listOf("failed"), listener.events)
        assertTrue(login.isFinishing)
    }

    @Test
    fun aLastLoginShowsAutoLogin() {
        val game = startGame()
        AccountRepository.getInstance().saveAccountRecord(AccountRecord("player01", "pw1111", null, "game"))
        AccountRepository.getInstance().saveLoginRecord(LoginRecord("1001", "s-1001", "player01"))
        val login = openLogin(game)
        waitUntil { login.screen() is AutoLoginFragment }
        // The auto-login screen shows the username that the last-login record names.
        assertEquals("player01", login.screen()!!.text(R.id.username))
    }
}
