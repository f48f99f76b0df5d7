package com.valmelor.gamesdk.plugin.floater

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.Window

/** The drawable from the plugin's own resources. */
fun View.getPluginDrawable(id: Int): Drawable =
    ContextCompat.getDrawable(context, id) ?: throw IllegalArgumentException("No drawable $id")

/** Whether the window's display has a cutout; false before API 28. */
fun Window.hasDisplayCutout(): Boolean = getDisplayCutoutRect() != null

/** The first cutout's bounds in the window; null before API 28 or without a cutout. */
fun Window.getDisplayCutoutRect(): Rect? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    // Null when the decor view has no root insets yet. Only the first cutout rect is used.
    return decorView.rootWindowInsets?.displayCutout?.boundingRects?.firstOrNull()
}
