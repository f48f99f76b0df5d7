package com.valmelor.gamesdk.internal.floater

import android.app.Activity

/**
 * The floating ball that the login plugin hands to the SDK once a user is logged in.
 */
interface Floater {
    /**
     * Takes an Activity rather than a Context, because the ball is shown over it.
     */
    fun show(activity: Activity)

    fun hide()

    /** Refreshes what the ball shows from the cached user profile. */
    fun update()

    fun toggle()

    fun onResume()

    fun onPause()
}
