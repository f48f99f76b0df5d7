package com.valmelor.gamesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.valmelor.gamesdk.plugin.login.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The example host: a plain game activity that starts the SDK against the account server named by
 * -Dapi, prints what LoginActivity shows and what the SDK tells the game, and saves each screen as
 * a PNG. The SDK's stored state is kept in target/example-prefs.xml between runs.
 *   mvn -q test -Dtest=GameHostExample -Dapi=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameHostExample {

    @Test
    fun run() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val state = File("target/example-prefs.xml")
        val prefs = File(game.dataDir, "shared_prefs/xk_game_sdk.xml")
        // The previous run's stored accounts are restored before init, so the SDK starts from
        // them.
        if (state.exists()) state.copyTo(prefs, true)

        XKGameSdk.init(game, 7, "example", object : XKGameSdk.Listener {
            override fun onLoginSuccess(token: UserToken) {
                println("game: onLoginSuccess $token")
                XKGameSdk.floater?.show(game)
                println("game: floater shown")
            }

            override fun onLoginFailed() = println("game: onLoginFailed")

            override fun onNewRegisterUser() = println("game: onNewRegisterUser")
        })
        // Calls login() and builds the LoginActivity that the game started.
        val login = openLogin(game)

        var shown: String? = null
        // Watches for up to 8 s of wall time, or until LoginActivity finishes.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end && !login.isFinishing) {
            // Advances the looper clock and also sleeps in real time, so that network threads can
            // answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val screen = login.supportFragmentManager.findFragmentById(R.id.main_container)?.javaClass?.simpleName
            if (screen != null && screen != shown) {
                shown = screen
                // Drains pending work first, so that the new fragment is laid out before drawing.
                shadowOf(Looper.getMainLooper()).idle()
                val root = login.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/example-$screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("LoginActivity shows $screen (${png.path})")
            }
        }
        // Keeps the stored state for the next run.
        if (prefs.exists()) prefs.copyTo(state, true)
    }
}
