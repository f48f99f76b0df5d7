package com.valmelor.gamesdk.plugin.base.data

import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.util.getAppName

/**
 * A stored account: its password and the app it last logged in with.
 */
data class AccountRecord(val username: String, val pwd: String, val avatar: String?, val app: String) {

    /**
     * app is the name of the app running now, read from the host's context. pwd comes from the
     * caller, not the profile.
     */
    constructor(profile: UserProfile, pwd: String) :
        this(profile.username, pwd, profile.avatar, PluginHostCompat.context.getAppName())
}

/**
 * The last login, enough to log in again by session.
 */
data class LoginRecord(val uid: String, val sessionId: String, val username: String) {

    constructor(profile: UserProfile) : this(profile.userId, profile.sessionId, profile.username)
}
