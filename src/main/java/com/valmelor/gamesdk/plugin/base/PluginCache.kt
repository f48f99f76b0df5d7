/*
 * Holds the logged-in user's profile in one volatile field, so a write on one thread is seen by
 * readers on others. getUserProfile throws while none is stored, while the OrNull form returns
 * null. The real-name state is AUTHENTICATED only for a stored profile with isRealnameAuth true.
 */
package com.valmelor.gamesdk.plugin.base

import android.graphics.Color

object PluginCache {

    @Volatile
    private var mUserProfile: UserProfile? = null

    fun putUserProfile(profile: UserProfile) {
        mUserProfile = profile
    }

    fun getUserProfileOrNull(): UserProfile? = mUserProfile

    fun getUserProfile(): UserProfile = mUserProfile ?: throw IllegalStateException("No user is logged in.")
}

enum class RealnameAuthState {
    NONE, AUTHENTICATED
}

fun getUserRealnameAuthState(): RealnameAuthState =
    if (PluginCache.getUserProfileOrNull()?.isRealnameAuth == true) RealnameAuthState.AUTHENTICATED
    else RealnameAuthState.NONE

object Colors {
    val PRIMARY = Color.parseColor("#18C780")
}
