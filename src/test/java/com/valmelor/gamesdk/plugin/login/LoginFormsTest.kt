/*
 * Exercises each entry form of LoginActivity against replies scripted on TestServer: password
 * login, the account history popup, username and mobile registration, SMS login, visitor login,
 * password recovery and the help screen. Tests type into the current screen's fields and click its
 * buttons. They then check the latest toast, the form each request carried, what AccountRepository
 * stored and the events the host listener received. Local validation failures are expected to stop
 * before any request, which a null recorded form confirms. Successful flows are awaited through
 * the listener's token.
 */
package com.valmelor.gamesdk.plugin.login

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.valmelor.gamesdk.RecordingListener
import com.valmelor.gamesdk.TestServer
import com.valmelor.gamesdk.click
import com.valmelor.gamesdk.openLogin
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.profileJson
import com.valmelor.gamesdk.requestSmsCode
import com.valmelor.gamesdk.screen
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.text
import com.valmelor.gamesdk.type
import com.valmelor.gamesdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFormsTest {

    private val listener = RecordingListener()

    /** LoginActivity on the login form, with the given accounts stored, newest last. */
    private fun openLoginForm(vararg usernames: String): LoginActivity {
        val game = startGame(listener)
        usernames.forEach { AccountRepository.getInstance().saveAccountRecord(AccountRecord(it, "pw-$it", null, "game")) }
        val login = openLogin(game)
        // Waiting for a filled username as well as the screen ensures the newest stored account is
        // in place before a test types over it.
        waitUntil { login.screen() is LoginFragment && login.screen()!!.text(R.id.edit_username).isNotEmpty() }
        return login
    }

    private fun openRegistration(): LoginActivity {
        val login = openLogin(startGame(listener))
        waitUntil { login.screen() is RegisterFragment }
        return login
    }

    @Test
    fun passwordLoginRefusesEmptyFieldsThenStoresTheAccountAndLastLogin() {
        val login = openLoginForm("player01")
        val form = login.screen()!!
        // A lone space is rejected like an empty username, so the check ignores blank input.
        form.type(R.id.edit_username, " ")
        form.click(R.id.login)
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast())
        form.type(R.id.edit_username, "player02")
        form.type(R.id.edit_password, "")
        form.click(R.id.login)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        // Neither rejected attempt reached the server.
        assertNull(TestServer.form("index/login_gov"))

        TestServer.reply("index/login_gov", profileJson("1002", "player02"))
        form.type(R.id.edit_password, "secret2")
        form.click(R.id.login)
        waitUntil { listener.token != null }
        assertEquals(mapOf("username" to "player02", "password" to "secret2"),
            TestServer.form("index/login_gov")!!.filterKeys { it == "username" || it == "password" })
        val stored = AccountRepository.getInstance().accountRecords
        // The new account is listed ahead of player01, so the most recent login comes first. The
        // last-login record takes the uid from the reply.
        assertEquals(listOf("player02" to "secret2", "player01" to "pw-player01"), stored.map { it.username to it.pwd })
        assertEquals("1002", AccountRepository.getInstance().lastLoginRecord!!.uid)
    }

    @Test
    fun aBannedPasswordLoginShowsTheReason() {
        val login = openLoginForm("player01")
        TestServer.reply("index/login_gov", """{"code":1503,"message":"外挂封禁"}""")
        login.screen()!!.click(R.id.login)
        // A ban reply shows the dialog and reports nothing to the host, unlike the success path.
        waitUntil { login.supportFragmentManager.findFragmentByTag("ForbiddenLoginAlert") != null }
        assertTrue(listener.events.isEmpty())
    }

    @Test
    fun theHistoryListFillsBothFields() {
        val login = openLoginForm("player01", "player02")
        login.screen()!!.click(R.id.account_records)
        val popup = shadowOf(login.application).latestPopupWindow
        val list = popup.contentView.findViewById<ListView>(R.id.list_view)
        // Row 1 is the second row. With player01 saved before player02 and the newest listed
        // first, that row is player01. Picking it fills both fields from its record and closes the
        // popup.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("player01", login.screen()!!.text(R.id.edit_username))
        assertEquals("pw-player01", login.screen()!!.text(R.id.edit_password))
        assertFalse(popup.isShowing)
    }

    @Test
    fun usernameRegistrationNeedsTheAgreementAndSixCharactersThenTellsTheHost() {
        val login = openRegistration()
        val form = login.screen()!!
        // The agreement box starts unchecked, so the first click fails on it. The next attempt
        // fails on a 5-character name, one short of the minimum of 6.
        form.click(R.id.register)
        assertEquals("请先同意《蓝鲸互娱许可及服务协议》", ShadowToast.getTextOfLatestToast())
        form.view!!.findViewById<CheckBox>(R.id.user_agreement_cb).isChecked = true
        form.type(R.id.edit_username, "abc12")
        form.click(R.id.register)
        assertEquals("用户名不得小于6位!", ShadowToast.getTextOfLatestToast())
        assertNull(TestServer.form("index/register"))

        TestServer.reply("index/register", profileJson("1003", "abc123"))
        form.type(R.id.edit_username, "abc123")
        form.click(R.id.register)
        waitUntil { listener.token != null }
        val sent = TestServer.form("index/register")!!
        assertEquals("abc123", sent["username"])
        // The test never types a password, so the one sent is the one the form generated on
        // opening.
        assertEquals(form.text(R.id.edit_password), sent["password"])
        assertEquals("1", sent["is_android"])
        // Registration reports newUser before success, and it also calls game/permission with the
        // channel qid.
        assertEquals(listOf("newUser", "success"), listener.events)
        assertEquals("channel-1", TestServer.form("game/permission")!!["qid"])
    }

    @Test
    fun mobileRegistrationRequestsACodeAndLogsInWithIt() {
        val login = openRegistration()
        val form = login.screen()!!
        form.view!!.findViewById<RadioGroup>(R.id.register_tabs).check(R.id.tab_mobile)
        form.view!!.findViewById<CheckBox>(R.id.user_agreement_cb).isChecked = true
        form.requestSmsCode("13800000000")
        val codeButton = form.view!!.findViewById<TextView>(R.id.btn_get_sms_code)
        assertEquals(mapOf("mobile" to "13800000000", "type" to "phonelogin"),
            TestServer.form("index/sendMsgV2")!!.filterKeys { it == "mobile" || it == "type" })
        // After a code is requested, the button text becomes a number of seconds followed by a
        // fixed suffix, matching for example 60s后获取.
        assertTrue(codeButton.text.toString(), codeButton.text.matches(Regex("\\d+s后获取")))

        // The reply flags a new registration, and the events expected below include newUser. The
        // SMS code is sent in the password field.
        TestServer.reply("index/phone_login_gov", profileJson("1004", "m13800000000", ""","isNewRegister":true"""))
        form.type(R.id.edit_sms_code, "123456")
        form.click(R.id.register)
        waitUntil { listener.token != null }
        assertEquals("123456", TestServer.form("index/phone_login_gov")!!["password"])
        assertEquals(listOf("newUser", "success"), listener.events)
    }

    @Test
    fun smsLoginOfANewAccountTellsTheHost() {
        val login = openLoginForm("player01")
        login.screen()!!.click(R.id.sms_login)
        waitUntil { login.screen() is PhoneLoginFragment }
        val form = login.screen()!!
        // A 5-digit mobile is refused locally with a toast before requestSmsCode enters a valid
        // one.
        form.type(R.id.edit_mobile, "12345")
        form.click(R.id.btn_get_sms_code)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        form.requestSmsCode("13900000000")
        // A 4-digit code is sent as typed, so the form does not insist on six digits.
        form.type(R.id.edit_sms_code, "4321")
        TestServer.reply("index/phone_login_gov", profileJson("1005", "m13900000000", ""","isNewRegister":true"""))
        form.click(R.id.login)
        waitUntil { listener.token != null }
        assertEquals("4321", TestServer.form("index/phone_login_gov")!!["password"])
        assertEquals(listOf("newUser", "success"), listener.events)
    }

    @Test
    fun visitorLoginStoresTheSixDigitPasswordItSent() {
        val login = openLoginForm("player01")
        TestServer.reply("index/oneclick_playgame_register", profileJson("1006", "yk1006"))
        login.screen()!!.click(R.id.trial)
        waitUntil { listener.token != null }
        // The visitor password is generated locally as 6 digits and sent. The account is then
        // stored under the username from the reply with that same password. Storing may finish
        // after the token arrives, hence the second wait.
        val password = TestServer.form("index/oneclick_playgame_register")!!["password"]!!
        assertTrue(password, password.matches(Regex("\\d{6}")))
        waitUntil { AccountRepository.getInstance().accountRecords.first().username == "yk1006" }
        assertEquals(password, AccountRepository.getInstance().accountRecords.first().pwd)
        assertEquals(listOf("newUser", "success"), listener.events)
        assertEquals("账号截图已保存到您的相册", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgottenPasswordSendsAFindpwdCodeThenResetsAndGoesBack() {
        val login = openLoginForm("player01")
        login.screen()!!.click(R.id.forget_password)
        waitUntil { login.screen() is ForgetPwdFragment }
        val form = login.screen()!!
        form.requestSmsCode("13800000000")
        // The recovery form requests its code with type findpwd. Login and mobile registration use
        // phonelogin.
        assertEquals("findpwd", TestServer.form("index/sendMsgV2")!!["type"])

        form.type(R.id.edit_password, "newpass1")
        form.type(R.id.edit_sms_code, "654321")
        form.click(R.id.alter_password)
        // On success the form returns to the login screen. The reset request carries the mobile
        // from the code request, the new password and the SMS code under smscode.
        waitUntil { login.screen() is LoginFragment }
        assertEquals("找回密码成功", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("mobile" to "13800000000", "password" to "newpass1", "smscode" to "654321"),
            TestServer.form("index/findback_pwd_in_app")!!.filterKeys { it in setOf("mobile", "password", "smscode") })
    }

    @Test
    fun loginHelpCopiesAndDials() {
        val login = openLoginForm("player01")
        login.screen()!!.click(R.id.login_help)
        waitUntil { login.screen() is LoginHelperFragment }
        login.screen()!!.click(R.id.copy_wx_num)
        val clipboard = login.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("example_service", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())

        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in rather than
        // placing the call.
        login.screen()!!.click(R.id.dial)
        val dial = shadowOf(login.application).nextStartedActivity
        assertNotNull(dial)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:00000000000", dial.dataString)
    }
}
