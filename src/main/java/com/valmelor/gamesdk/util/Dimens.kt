package com.valmelor.gamesdk.util

import android.content.res.Resources

/** dp to px with the screen's density. */
val Int.dp: Int
    /**
     * Uses the system density and rounds to nearest. 10 dp at density 2.75 is 27.5 + 0.5, giving
     * 28.
     */
    @JvmName("dpToPx") get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

@JvmName("intGetDp")
fun Int.getDp(): Int = dp

fun getDp(value: Int): Int = value.dp
