/*
 * Robolectric tests of base screens and services, run against TestServer: the real-name form, the
 * emulator alert that forces mobile binding, the heartbeat, and the visitor time limit. Each test
 * starts the game with startGame, which clears the server's replies and recorded forms. It then
 * scripts replies by path and checks the forms the SDK sent and the activities it started. Time
 * moves by advancing the main looper's clock, so the timed services fire without real waiting.
 */
package com.valmelor.gamesdk.plugin.base

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.valmelor.gamesdk.RecordingListener
import com.valmelor.gamesdk.TestServer
import com.valmelor.gamesdk.UserToken
import com.valmelor.gamesdk.click
import com.valmelor.gamesdk.openLogin
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.plugin.base.service.HeartbeatService
import com.valmelor.gamesdk.plugin.base.service.TrialService
import com.valmelor.gamesdk.plugin.base.ui.RealNameAuthActivity
import com.valmelor.gamesdk.plugin.login.NotSupportEmulatorActivity
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.plugin.login.remind.BindingMobileFragment
import com.valmelor.gamesdk.profileJson
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {

    @Test
    fun realNameAuthSubmitsAndCloses() {
        val game = startGame()
        // The profile and login state are set before the activity starts, because the submitted
        // form must carry this user and session id.
        PluginCache.putUserProfile(UserProfile(userId = "1001", sessionId = "s-1001"))
        PluginHostCompat.onLoginSuccess(UserToken("1001", "s-1001", "player01"))
        RealNameAuthActivity.starter(game, 2, true)
        val intent = shadowOf(game.application).nextStartedActivity
        val auth = Robolectric.buildActivity(RealNameAuthActivity::class.java, intent).setup().get()
        // The fields are found by position inside the first child of the close button's parent:
        // index 1 is the name, 2 the id number and 4 the submit button.
        val fields = (auth.findViewById<View>(R.id.abc_close).parent as android.view.ViewGroup).getChildAt(0) as LinearLayout
        (fields.getChildAt(1) as EditText).setText("张三")
        (fields.getChildAt(2) as EditText).setText("11010120100101001X")
        // The reply marks the user as authenticated and aged 16, and the last asserts read both
        // back.
        TestServer.reply("index/realname_auth", profileJson("1001", extra = ""","isRealnameAuth":true,"age":16"""))
        fields.getChildAt(4).performClick()
        waitUntil { auth.isFinishing }
        // appid and qid are dropped before comparing, so only the form's own fields are checked.
        assertEquals(mapOf("realname" to "张三", "idcard" to "11010120100101001X", "scene" to "2", "userid" to "1001", "sessionid" to "s-1001"),
            TestServer.form("index/realname_auth")!!.filterKeys { it != "appid" && it != "qid" })
        assertEquals(RealnameAuthState.AUTHENTICATED, getUserRealnameAuthState())
        assertEquals(16, PluginCache.getUserProfile().age)
    }

    @Test
    fun theEmulatorAlertLeadsToTheBindScreenWithoutAWayOut() {
        // An emulator build fingerprint applies to both logins below.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AP3A/1:user/release-keys")
        // When the profile already has a mobile, no emulator alert is started.
        assertTrue(loginAndCollectStarts(profileJson(extra = ""","mobile":"13800138000"""")).none {
            it.component?.className == NotSupportEmulatorActivity::class.java.name })

        // Without a mobile, exactly one alert is started.
        val intent = loginAndCollectStarts(profileJson()).single { it.component?.className == NotSupportEmulatorActivity::class.java.name }
        val alert = Robolectric.buildActivity(NotSupportEmulatorActivity::class.java, intent).setup().get()
        alert.onBackPressed()
        // Back is swallowed and the alert stays open.
        assertFalse(alert.isFinishing)
        // OK swaps in the binding screen, whose close button is gone, so the user has no way out
        // but binding.
        alert.supportFragmentManager.findFragmentById(R.id.container)!!.click(R.id.ok)
        shadowOf(Looper.getMainLooper()).idle()
        val bind = alert.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(bind is BindingMobileFragment)
        assertEquals(View.GONE, bind!!.view!!.findViewById<View>(R.id.abc_close).visibility)
    }

    /** Auto-logs in through LoginActivity with the given reply; returns every activity started. */
    private fun loginAndCollectStarts(profile: String): List<Intent> {
        val listener = RecordingListener()
        val game = startGame(listener)
        TestServer.reply("index/checkLoginGov", profile)
        // A saved account and login record make LoginActivity log in on its own. The scripted
        // checkLoginGov reply then decides what follows.
        AccountRepository.getInstance().saveAccountRecord(AccountRecord("player01", "pw1111", null, "game"))
        AccountRepository.getInstance().saveLoginRecord(LoginRecord("1001", "s-1001", "player01"))
        openLogin(game)
        waitUntil { listener.token != null }
        // Drains every intent queued on the application, so later reads of the queue start empty.
        return generateSequence { shadowOf(game.application).nextStartedActivity }.toList()
    }

    @Test
    fun theHeartbeatReportsAMinuteOfPlayWhileLoggedIn() {
        startGame()
        PluginHostCompat.onLoginSuccess(UserToken("1001", "s-1001", "player01"))
        Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        // At 59 seconds no heartbeat has been sent yet. The 200 ms sleep lets background work post
        // before the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        Thread.sleep(200)
        assertNull(TestServer.form("index/heartbeat"))
        // The next looper steps cross the minute, and the heartbeat reports 60 seconds for the
        // logged-in user.
        waitUntil { TestServer.form("index/heartbeat") != null }
        assertEquals(mapOf("duration" to "60", "userid" to "1001", "sessionid" to "s-1001"),
            TestServer.form("index/heartbeat")!!.filterKeys { it != "appid" && it != "qid" })
    }

    @Test
    fun aVisitorIsStoppedWhenThePlayTimeReachesAnHour() {
        val game = startGame()
        // 3500 seconds already played leaves 100 to the hour. At 99 seconds nothing starts, and at
        // 100 the over-limit notice starts.
        PluginCache.putUserProfile(UserProfile(userId = "1001", playDuration = 3500))
        Robolectric.buildService(TrialService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99))
        assertNull(shadowOf(game.application).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val notice = shadowOf(game.application).nextStartedActivity
        assertEquals("VISITOR_OVER_DURATION_LIMIT", notice.getStringExtra("CASE"))
    }
}
