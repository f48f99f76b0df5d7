package com.valmelor.gamesdk

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valmelor.gamesdk.plugin.login.LoginActivity
import com.valmelor.gamesdk.plugin.login.R
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The account server as the tests script it: answers by path, records each form.
 */
object TestServer {
    /**
     * Guarded by synchronized because dispatch runs on the server's thread.
     */
    private val replies = mutableMapOf<String, String>()
    /**
     * Copy-on-write, because the server thread adds entries while the test reads them.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.trimStart('/')
                // Parts without '=' are dropped. Each part splits on the first '=' only, so
                // decoded values may contain '='.
                val form = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
                    val (k, v) = it.split('=', limit = 2)
                    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                }
                requests.add(path to form)
                // Paths with no scripted reply answer code 0 with no data.
                val body = synchronized(replies) { replies[path] } ?: OK
                return MockResponse().setBody(body)
            }
        }
        start()
    }

    const val OK = """{"code":0,"message":"ok"}"""

    init {
        // Runs on first use of TestServer. startGame touches it before XKGameSdk.init, so "api" is
        // set before the SDK starts.
        System.setProperty("api", server.url("/").toString())
    }

    fun reply(path: String, json: String) = synchronized(replies) { replies[path] = json }

    fun reset() {
        synchronized(replies) { replies.clear() }
        requests.clear()
    }

    /** The form of the last request to the path; null when none was made. */
    fun form(path: String): Map<String, String>? = requests.lastOrNull { it.first == path }?.second
}

/**
 * extra is spliced raw into the data object, so it must begin with a comma.
 */
fun profileJson(userId: String = "1001", username: String = "player01", extra: String = "") =
    """{"code":0,"message":"ok","data":{"userId":"$userId","sessionId":"s-$userId","username":"$username"$extra}}"""

/** The game's side: the calls it was told of. */
class RecordingListener : XKGameSdk.Listener {
    val events = mutableListOf<String>()
    var token: UserToken? = null

    override fun onLoginSuccess(token: UserToken) {
        this.token = token
        events.add("success")
    }

    override fun onLoginFailed() {
        events.add("failed")
    }

    override fun onNewRegisterUser() {
        events.add("newUser")
    }
}

/** Starts a plain game activity and initialises the SDK with it. */
fun startGame(listener: RecordingListener = RecordingListener()): Activity {
    // Also makes the first reference to TestServer, which starts the server and sets "api" before
    // init.
    TestServer.reset()
    // The device's clock reads the wall clock, as the app's own System.currentTimeMillis() does.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    XKGameSdk.init(game, 7, "channel-1", listener)
    return game
}

/**
 * Runs the main looper, its clock 50 ms on each turn, until the condition holds, while background
 * work and the server go on.
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The looper clock moves 50 ms per turn, and the real sleep lets background threads and
        // the server run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // The condition is checked before the timeout, so a final turn still counts.
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** The game calls login() and LoginActivity starts, with the screen it chose. */
fun openLogin(game: Activity): LoginActivity = openLoginController(game).get()

fun openLoginController(game: Activity): ActivityController<LoginActivity> {
    XKGameSdk.login()
    // login() starts the activity through the game. The recorded intent is then used to build it.
    return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(game.application).nextStartedActivity).setup()
}

fun LoginActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

fun Fragment.click(id: Int) {
    view!!.findViewById<View>(id).performClick()
}

fun Fragment.type(id: Int, text: String) {
    view!!.findViewById<EditText>(id).setText(text)
}

/** Asks for an SMS code for the mobile and waits until the server's acceptance starts the countdown. */
fun Fragment.requestSmsCode(mobile: String) {
    type(R.id.edit_mobile, mobile)
    click(R.id.btn_get_sms_code)
    // The button disables once the countdown starts, which happens only after the server accepts.
    waitUntil { !view!!.findViewById<TextView>(R.id.btn_get_sms_code).isEnabled }
    assertEquals("短信发送成功，请及时查收。", ShadowToast.getTextOfLatestToast())
}

fun Fragment.text(id: Int): String = view!!.findViewById<TextView>(id).text.toString()
