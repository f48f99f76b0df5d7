/*
 * Builds the WindowManager.LayoutParams for two overlay windows: the floating button and the
 * bottom close strip. Both are application windows that take no focus, run full screen, use
 * RGBA_8888 and receive the same reflective private flag. The button's position comes from
 * FloaterConfigCached when a config is present; otherwise it sits at the left edge at mid height.
 * In landscape, the position is then adjusted for a display cutout.
 */
package com.valmelor.gamesdk.plugin.floater

import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

import com.valmelor.gamesdk.util.dp

fun newFloaterWindowLayoutParams(
    floaterSize: Int,
    screenWidth: Int,
    screenHeight: Int,
    orientation: Int,
    displayCutoutMode: Int,
    hasCutout: Boolean = false,
    cutoutRect: Rect? = null
): WindowManager.LayoutParams {
    val windowParams = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION)

    // FLAG_NOT_FOCUSABLE lets key input continue to reach the game window underneath.
    windowParams.flags = FLAG_NOT_FOCUSABLE or FLAG_FULLSCREEN
    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
        windowParams.flags = windowParams.flags or LayoutParams.FLAG_TRANSLUCENT_STATUS or LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    }
    if (SDK_INT >= Build.VERSION_CODES.P) {
        // The button copies the activity's cutout mode only for SHORT_EDGES, so it is laid out
        // into the cutout area only when the game is.
        if (displayCutoutMode == LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            windowParams.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    windowParams.format = PixelFormat.RGBA_8888
    windowParams.width = floaterSize.dp
    windowParams.height = floaterSize.dp
    // With START and TOP gravity, x and y are pixel offsets from the top-left corner.
    windowParams.gravity = Gravity.START or Gravity.TOP

    val floaterConfig = FloaterConfigCached.get()
    // Gravity 1 means the left edge, and any other stored value puts x at screenWidth. A missing
    // config defaults to gravity 1 and 50 percent.
    val gravity = floaterConfig?.gravity ?: 1
    val percent = floaterConfig?.percent ?: 50

    if (floaterConfig != null) {
        windowParams.x = if (gravity == 1) 0 else screenWidth
        // Centers the floater on the stored percentage of screen height: percent 50, height 1920
        // and size 44 give y = 960 - 22 = 938 at density 1; the half size is taken in px.
        windowParams.y = (screenHeight * (percent / 100.0f) - floaterSize.dp / 2.0f).toInt()
    } else {
        windowParams.x = 0
        // Uses integer arithmetic: a height of 1080 and a size of 88 px give y = 540 - 44 = 496.
        windowParams.y = screenHeight / 2 - floaterSize.dp / 2
    }
    adaptiveCutoutMode(windowParams, floaterSize, gravity, orientation, hasCutout, cutoutRect)
    windowParams.hookParams()
    return windowParams
}

private fun adaptiveCutoutMode(
    lp: LayoutParams,
    floaterSize: Int,
    gravity: Int,
    orientation: Int,
    hasCutout: Boolean = false,
    cutoutRect: Rect? = null
) {
    // Applies only to a left-edge button in landscape on a display with a known cutout rect.
    if (gravity != 1 || !hasCutout  ||
        cutoutRect == null || orientation != Configuration.ORIENTATION_LANDSCAPE) {
        return
    }
    // Moves the button so its bottom edge meets the top of the cutout, overriding the
    // percent-based y. For example, a top of 400 and a size of 88 px give y = 312.
    lp.y = cutoutRect.top - floaterSize.dp
}

fun newCloseFloaterWindowLayoutParams(
    screenWidth: Int,
    height: Int
): WindowManager.LayoutParams {
    val windowParams = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION)
    windowParams.flags = FLAG_NOT_FOCUSABLE or FLAG_FULLSCREEN
    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
        windowParams.flags = windowParams.flags or LayoutParams.FLAG_TRANSLUCENT_STATUS or LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    }
    if (SDK_INT >= Build.VERSION_CODES.P) {
        // The strip always uses SHORT_EDGES, whatever mode the activity uses.
        windowParams.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    windowParams.format = PixelFormat.RGBA_8888
    windowParams.width = screenWidth
    windowParams.height = height.dp
    // BOTTOM gravity with y = 0 keeps the strip flush with the bottom of the screen.
    windowParams.gravity = Gravity.BOTTOM
    windowParams.x = 0
    windowParams.y = 0
    windowParams.hookParams()
    return windowParams
}

private fun LayoutParams.hookParams() {
    // 通过反射给 privateFlags 加上 PRIVATE_FLAG_NO_MOVE_ANIMATION，关闭窗口移动动画
    try {
        val privateFlagsField = LayoutParams::class.java.getField("privateFlags")
        val noMoveAnimationField = LayoutParams::class.java.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION")
        // The OR keeps any private flags already set. getField finds only public fields, so if
        // either field is absent the exception is printed and the params stay as they were.
        privateFlagsField.setInt(this, privateFlagsField.getInt(this)
            or noMoveAnimationField.getInt(this))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
