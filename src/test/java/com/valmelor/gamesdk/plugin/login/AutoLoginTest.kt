/*
 * Drives LoginActivity's auto-login screen under Robolectric and checks the request it sends to
 * index/checkLoginGov and how it handles each scripted reply. Each test first stores one account
 * and a last-login record pointing at it, then opens the activity and waits until the screen is
 * AutoLoginFragment. The reply decides the path that follows. A success profile reaches the host
 * listener and finishes the activity. Code 1004 falls back to the login form with a toast, and
 * code 1503 falls back with the ForbiddenLoginAlert dialog. Pause, resume and switching accounts
 * are checked against whether the request has already gone out.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.RecordingListener
import com.valmelor.gamesdk.TestServer
import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.click
import com.valmelor.gamesdk.openLoginController
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.plugin.floater.FloaterImpl
import com.valmelor.gamesdk.profileJson
import com.valmelor.gamesdk.screen
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoLoginTest {

    /**
     * Passed to startGame in both helpers, so each test reads from this one object the token and
     * events the activity reported to the host.
     */
    private val listener = RecordingListener()

    private fun openAutoLogin(reply: String = TestServer.OK): LoginActivity = autoLoginController(reply).get()

    private fun autoLoginController(reply: String): ActivityController<LoginActivity> {
        val game = startGame(listener)
        TestServer.reply("index/checkLoginGov", reply)
        AccountRepository.getInstance().saveAccountRecord(AccountRecord("player01", "pw1111", null, "game"))
        AccountRepository.getInstance().saveLoginRecord(LoginRecord("1001", "s-1001", "player01"))
        // The reply is scripted before the activity opens because the screen sends its request
        // without any further input. The second half of the pause test waits for that request
        // straight after this returns.
        return openLoginController(game).also { controller -> waitUntil { controller.get().screen() is AutoLoginFragment } }
    }

    @Test
    fun logsInWithTheStoredSessionAndTellsTheHost() {
        val login = openAutoLogin(profileJson(extra = ""","isRealnameAuth":true,"age":20"""))
        waitUntil { listener.token != null }
        assertEquals("player01", login.findViewById<android.widget.TextView>(R.id.login_account).text.toString())

        // Besides the stored uid and session id, the form carries app id 7 and qid channel-1,
        // which do not come from the stored records.
        val form = TestServer.form("index/checkLoginGov")!!
        assertEquals("1001", form["userid"])
        assertEquals("s-1001", form["sessionid"])
        assertEquals("7", form["appid"])
        assertEquals("channel-1", form["qid"])
        // The token joins the stored uid, session and username with the realname flag and age
        // added by the reply's extra JSON.
        assertEquals(com.valmelor.gamesdk.UserToken("1001", "s-1001", "player01", true, 20), listener.token)
        assertSame(FloaterImpl.getInstance(), XKGameSdk.floater)
        assertTrue(XKGameSdk.isLogged)
        assertTrue(login.isFinishing)
    }

    @Test
    fun aPauseWithdrawsOnlyALoginNotYetSent() {
        // The controller is paused before the request goes out. Three seconds of main-looper time
        // pass with no form recorded, so the send is held while paused; the token arriving after
        // resume shows it is sent then.
        val beforeSending = autoLoginController(profileJson())
        beforeSending.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(TestServer.form("index/checkLoginGov"))
        beforeSending.resume()
        waitUntil { listener.token != null }

        val afterSending = autoLoginController(profileJson())
        waitUntil { TestServer.form("index/checkLoginGov") != null }
        afterSending.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // idleFor only advances the main looper's clock, so a short wall-clock sleep gives a
        // repeated request from another thread time to be recorded before the count.
        Thread.sleep(300)
        // Exactly one request: pausing and resuming after the send must not start a second login.
        assertEquals(1, TestServer.requests.count { it.first == "index/checkLoginGov" })
        waitUntil { listener.events.size == 2 }
    }

    @Test
    fun switchAccountCancelsTheLogin() {
        val login = openAutoLogin()
        // Leaving for the login form must cancel the pending send. No request appears even after
        // three more seconds of main-looper time.
        login.screen()!!.click(R.id.switch_account)
        waitUntil { login.screen() is LoginFragment }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(TestServer.form("index/checkLoginGov"))
    }

    @Test
    fun anExpiredSessionToastsAndShowsTheLoginForm() {
        val login = openAutoLogin("""{"code":1004,"message":"未登录"}""")
        waitUntil { login.screen() is LoginFragment }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBannedAccountShowsTheLoginFormAndTheReason() {
        val login = openAutoLogin("""{"code":1503,"message":"外挂封禁"}""")
        waitUntil { login.screen() is LoginFragment }
        // The dialog is found only under the tag ForbiddenLoginAlert, and its message view must
        // show the reply's message unchanged.
        val dialog = login.supportFragmentManager.findFragmentByTag("ForbiddenLoginAlert")
        assertNotNull(dialog)
        assertEquals("外挂封禁", (dialog as ForbiddenLoginAlertDialog).view!!
            .findViewById<android.widget.TextView>(R.id.message).text.toString())
    }
}
