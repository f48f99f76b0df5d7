/*
 * Robolectric tests of the floating ball as the SDK shows it through the window manager. They
 * cover config loading and initial placement, a tap, a long drag onto the close hint, the unread
 * badge, toggle, and the layout-parameter calculation. The ball and hint are found among the views
 * the shadow window manager holds. Touches go straight to the ball, and the main looper is drained
 * after each so listener effects can be checked at once.
 */
package com.valmelor.gamesdk.plugin.floater

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.valmelor.gamesdk.TestServer
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.plugin.login.internal.FloaterConfig
import com.valmelor.gamesdk.startGame
import com.valmelor.gamesdk.waitUntil
import com.valmelor.gamesdk.util.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloaterTest {

    /**
     * Assigned from the game's window service in each test before ball() is used.
     */
    private lateinit var windows: ShadowWindowManagerImpl

    /**
     * The attached ball, or null when none is shown.
     */
    private fun ball() = windows.views.filterIsInstance<FloaterView>().firstOrNull()

    private fun FloaterView.touch(action: Int, time: Long, x: Float, y: Float) {
        // Every event has down time 0, so the event time alone says how long the touch has lasted.
        dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsAtTheConfiguredSideAndHeightAndATapOpensTheUserCentre() {
        val game = startGame()
        windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))
        // buoy 2 and buoy_ratio 30 load as FloaterConfig(2, 30): right side, at 30% of the screen
        // height.
        TestServer.reply("Game/floatLocation", """{"code":0,"message":"ok","data":{"buoy":2,"buoy_ratio":30}}""")
        FloaterConfigCached.loadConfig()
        waitUntil { FloaterConfigCached.get() == FloaterConfig(2, 30) }
        // The config request carries the app id 7 that startGame passed to init.
        assertEquals("7", TestServer.form("Game/floatLocation")!!["appId"])

        // Hiding first removes any ball the shared instance left from an earlier test.
        FloaterImpl.getInstance().hide()
        FloaterImpl.getInstance().show(game)
        val params = ball()!!.layoutParams as WindowManager.LayoutParams
        val screenHeight = game.windowManager.defaultDisplay.height
        assertEquals(game.windowManager.defaultDisplay.width, params.x)
        // Right side puts x at the screen width. y is the ratio's height less 22, so a 2000 px
        // screen gives 600 - 22 = 578.
        assertEquals((screenHeight * 0.3f - 22f).toInt(), params.y)

        ball()!!.touch(MotionEvent.ACTION_DOWN, 0, 5f, 5f)
        // DOWN and UP at the same point 50 ms apart stay inside the slop, so they count as a tap,
        // and the tap opens the user centre.
        ball()!!.touch(MotionEvent.ACTION_UP, 50, 5f, 5f)
        assertEquals("com.valmelor.gamesdk.plugin.center.UserCenterActivity",
            shadowOf(game.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLongDragDroppedOnTheCloseHintAsksAndHides() {
        val game = startGame()
        windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))
        FloaterImpl.getInstance().hide()
        FloaterImpl.getInstance().show(game)
        val ball = ball()!!
        val start = (ball.layoutParams as WindowManager.LayoutParams).let { intArrayOf(it.x, it.y) }
        ball.touch(MotionEvent.ACTION_DOWN, 0, 100f, 100f)
        // A 100 px move at 1000 ms is past the slop and well past the long-press timeout, so the
        // long drag is reported and the close hint appears.
        ball.touch(MotionEvent.ACTION_MOVE, 1000, 100f, 200f)
        val hint = windows.views.filterIsInstance<FloaterCloseHintView>().single()
        val target = hint.closeLocation
        // The drop point is the DOWN point plus the offset from the ball's start to the hint's
        // close target, so the ball's window lands on the target.
        val dropX = 100f + target.left - start[0]
        val dropY = 100f + target.top - start[1]
        ball.touch(MotionEvent.ACTION_MOVE, 1100, dropX, dropY)
        ball.touch(MotionEvent.ACTION_UP, 1200, dropX, dropY)
        // Releasing over the target removes the hint and opens a confirm dialog.
        assertTrue(windows.views.none { it is FloaterCloseHintView })

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's hide choice removes the ball and dismisses the dialog.
        dialog.findViewById<View>(R.id.floater_hide).performClick()
        assertEquals(null, ball())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun updateShowsTheUnreadBadgeAndToggleHidesAndShows() {
        val game = startGame()
        windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))
        val floater = FloaterImpl.getInstance()
        floater.hide()
        floater.show(game)
        val badge = ball()!!.findViewById<View>(R.id.floater_badge)
        // Three unread messages show the badge after update, and zero hides it again.
        PluginCache.putUserProfile(UserProfile(userId = "1", unread = 3))
        floater.update()
        assertEquals(View.VISIBLE, badge.visibility)
        PluginCache.putUserProfile(UserProfile(userId = "1", unread = 0))
        floater.update()
        assertEquals(View.GONE, badge.visibility)

        // Each toggle flips between hiding a shown ball and showing it again.
        floater.toggle()
        assertEquals(null, ball())
        floater.toggle()
        assertTrue(ball() != null)
    }

    @Test
    fun layoutParamsFollowTheConfigAndAvoidALandscapeCutout() {
        FloaterConfigCached.put(FloaterConfig(1, 50))
        // Left side at 50% of a 2000 px height gives x 0 and y 1000 - 22 = 978.
        val left = newFloaterWindowLayoutParams(44, 1000, 2000, Configuration.ORIENTATION_PORTRAIT, 0)
        assertEquals(0, left.x)
        assertEquals(978, left.y)

        FloaterConfigCached.put(FloaterConfig(2, 10))
        // Right side at 10% gives x at the full width, 1000, and y 200 - 22 = 178.
        val right = newFloaterWindowLayoutParams(44, 1000, 2000, Configuration.ORIENTATION_PORTRAIT, 0)
        assertEquals(1000, right.x)
        assertEquals(178, right.y)

        val cutout = Rect(0, 900, 80, 1100)
        FloaterConfigCached.put(FloaterConfig(1, 50))
        val landscape = newFloaterWindowLayoutParams(44, 2000, 1000, Configuration.ORIENTATION_LANDSCAPE, 0, true, cutout)
        // With a left-side landscape cutout, y lands one 44 dp ball above the cutout's top. The
        // same cutout in portrait leaves the plain 978.
        assertEquals(900 - 44.dp, landscape.y)
        val portrait = newFloaterWindowLayoutParams(44, 1000, 2000, Configuration.ORIENTATION_PORTRAIT, 0, true, cutout)
        assertEquals(978, portrait.y)
    }
}
