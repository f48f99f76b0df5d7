/*
 * Calls handlingLoggedInRemind directly with crafted UserProfile values and checks which reminder
 * activities it starts and how those screens behave. The helper caches the profile in PluginCache
 * first, then drains every intent started on the game, so each result holds only that call's
 * reminders. The profile fields choose the case: play time, real-name grade, birthday, a missing
 * mobile, a notice link and age. Repeat calls within one test show which reminders come once a day
 * and which come every time.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.valmelor.gamesdk.TestServer
import com.valmelor.gamesdk.click
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindActivity
import com.valmelor.gamesdk.plugin.base.ui.RealNameAuthActivity
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.requestSmsCode
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.type
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemindTest {

    private lateinit var game: Activity

    /** Runs the reminders after a login of this profile; answers the screens they started. */
    private fun remind(profile: UserProfile): List<Intent> {
        // The game is started once per test and reused, so repeated calls in one test run against
        // the same game.
        if (!::game.isInitialized) game = startGame()
        PluginCache.putUserProfile(profile)
        handlingLoggedInRemind(game, profile)
        // generateSequence stops at the first null, so this takes every queued started intent and
        // leaves the queue empty for the next call.
        return generateSequence { shadowOf(game.application).nextStartedActivity }.toList()
    }

    private fun List<Intent>.names() = map { it.component!!.className.substringAfterLast('.') }

    /**
     * Adult, real-name verified and with a mobile; tests copy it and change one or a few fields.
     */
    private val bound = UserProfile(userId = "1", username = "player01", mobile = "13800000000", isRealnameAuth = true, age = 30)

    @Test
    fun aVisitorOverAnHourGetsOnlyTheDurationNotice() {
        // This test and the next share grade 3 and a notice link and differ only by 3600 seconds
        // of play. With that play time only the duration notice starts; without it only the
        // real-name screen starts.
        val started = remind(UserProfile(userId = "1", playDuration = 3600, realnameAlertGrade = 3, noticeLink = "http://x/"))
        assertEquals(listOf("FCMRemindActivity"), started.names())
        assertEquals("VISITOR_OVER_DURATION_LIMIT", started[0].getStringExtra("CASE"))
    }

    @Test
    fun gradeThreeBlocksWithAnUncloseableRealNameScreen() {
        val started = remind(UserProfile(userId = "1", realnameAlertGrade = 3, noticeLink = "http://x/"))
        assertEquals(listOf("RealNameAuthActivity"), started.names())
        val auth = Robolectric.buildActivity(RealNameAuthActivity::class.java, started[0]).setup().get()
        // At grade 3 the screen has no close button and back-press leaves it open, so it cannot be
        // dismissed.
        assertEquals(null, auth.findViewById(R.id.abc_close))
        auth.onBackPressed()
        assertFalse(auth.isFinishing)
    }

    @Test
    fun aBirthdayGreetsOnceAndSuppressesTheMobileReminder() {
        // Without a mobile the next test gets RemindingActivity, but on a birthday the greeting
        // starts instead. Its text is built from vipPercent and vipMoney. A second call gives
        // RemindingActivity, so the greeting comes only once.
        val birthday = bound.copy(mobile = null, isBirthdayToday = true, vipLevel = 3, vipPercent = "5%", vipMoney = "88")
        val started = remind(birthday)
        assertEquals(listOf("HappyBirthdayActivity"), started.names())
        val greeting = Robolectric.buildActivity(HappyBirthdayActivity::class.java, started[0]).setup().get()
        assertEquals("祝您生日快乐！尊贵的VIP会员，您获得5%充值返利和88元生日礼金。",
            greeting.findViewById<TextView>(R.id.birth_greeting).text.toString())
        assertEquals(listOf("RemindingActivity"), remind(birthday).names())
    }

    @Test
    fun theMobileReminderComesOnceADayAndItsScreenBindsTheMobile() {
        val unbound = bound.copy(mobile = null)
        val started = remind(unbound)
        assertEquals(listOf("RemindingActivity"), started.names())
        val reminding = Robolectric.buildActivity(RemindingActivity::class.java, started[0]).setup().get()
        // A second call with the same profile starts nothing.
        assertEquals(listOf<String>(), remind(unbound).names())

        val fragmentManager = reminding.supportFragmentManager
        // Binding requests a code of type bind and sends the typed code as encrypt. It then
        // finishes the reminder screen and updates the cached profile's mobile.
        fragmentManager.findFragmentById(R.id.container)!!.click(R.id.binding_mobile)
        waitUntil { fragmentManager.findFragmentById(R.id.container) is BindingMobileFragment }
        val bind = fragmentManager.findFragmentById(R.id.container)!!
        bind.requestSmsCode("13700000000")
        assertEquals("bind", TestServer.form("index/sendMsgV2")!!["type"])
        bind.type(R.id.edit_sms_code, "2468")
        bind.click(R.id.abc_submit)
        waitUntil { reminding.isFinishing }
        assertEquals("绑定手机成功", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("mobile" to "13700000000", "encrypt" to "2468"),
            TestServer.form("index/bindMobile")!!.filterKeys { it == "mobile" || it == "encrypt" })
        assertEquals("13700000000", PluginCache.getUserProfile().mobile)
    }

    @Test
    fun gradeTwoAsksForRealNameEveryTimeOtherGradesOnceADay() {
        val gradeTwo = bound.copy(isRealnameAuth = false, realnameAlertGrade = 2)
        val first = remind(gradeTwo)
        assertEquals(listOf("RealNameAuthActivity"), first.names())
        Robolectric.buildActivity(RealNameAuthActivity::class.java, first[0]).setup()
        // Grade 2 asks again even right after its screen was set up. After those calls, grade 1
        // starts nothing.
        assertEquals(listOf("RealNameAuthActivity"), remind(gradeTwo).names())
        assertEquals(listOf<String>(), remind(gradeTwo.copy(realnameAlertGrade = 1)).names())
    }

    @Test
    fun aNoticeLinkOpensTheNoticePage() {
        val started = remind(bound.copy(noticeLink = "http://127.0.0.1/notice"))
        assertEquals(listOf("RemindingActivity"), started.names())
        val reminding = Robolectric.buildActivity(RemindingActivity::class.java, started[0]).setup().get()
        val page = reminding.findViewById<WebView>(R.id.web_view)
        // The notice link is loaded into the reminder's WebView; the shadow records the URL
        // without fetching it.
        assertEquals("http://127.0.0.1/notice", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun aMinorGetsThePlayTimeNotice() {
        val started = remind(bound.copy(age = 16))
        assertEquals(listOf("FCMRemindActivity"), started.names())
        // Age 16 selects the MINOR case, the message names the age, and the positive button closes
        // the notice.
        assertEquals("MINOR", started[0].getStringExtra("CASE"))
        val notice = Robolectric.buildActivity(FCMRemindActivity::class.java, started[0]).setup().get()
        assertTrue(notice.findViewById<TextView>(android.R.id.message).text.contains("16岁"))
        notice.findViewById<TextView>(android.R.id.button1).performClick()
        assertTrue(notice.isFinishing)
    }
}
