package com.valmelor.gamesdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.valmelor.gamesdk.internal.floater.Floater
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.login.LoginActivity
import com.valmelor.gamesdk.plugin.login.NotSupportEmulatorActivity

/**
 * Version of this SDK; hosts built at 103 or later receive real-name status and age in the token.
 */
const val sdkVersionCode = 103

/**
 * The game's entry point: init once with the game's activity, then login(). The plugin reports
 * back through the Listener and hands over the floater, which the game shows with
 * `XKGameSdk.floater?.show(activity)`.
 */
object XKGameSdk {

    /**
     * Callbacks into the game, made by the plugin through PluginHostCompat.
     */
    interface Listener {
        fun onLoginSuccess(token: UserToken)

        fun onLoginFailed()

        fun onNewRegisterUser()
    }

    /**
     * Holds the application context, so keeping it does not hold on to the game activity. Reading
     * it before init throws.
     */
    lateinit var context: Context
        private set
    var mainActivity: Activity? = null
        private set
    var appId: Int = 0
        private set
    var channelId: String = ""
        private set
    var listener: Listener? = null
        private set

    /** The logged-in user's token; null until a login succeeded. */
    var token: UserToken? = null
        private set
    val isLogged: Boolean
        get() = token != null

    var floater: Floater? = null
        internal set

    /**
     * Calling init again starts over. Token and floater are cleared, so any earlier user counts as
     * logged out.
     */
    fun init(activity: Activity, appId: Int, channelId: String, listener: Listener) {
        this.mainActivity = activity
        this.context = activity.applicationContext
        this.appId = appId
        this.channelId = channelId
        this.listener = listener
        this.token = null
        this.floater = null
    }

    fun login() {
        // mainActivity is only set by init, so login before init throws.
        val activity = mainActivity ?: throw IllegalStateException("XKGameSdk.init has not been called.")
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    internal fun onLoginSuccess(token: UserToken) {
        // The token is stored before the listener runs, so isLogged is already true inside the
        // game's onLoginSuccess.
        this.token = token
        listener?.onLoginSuccess(token)
        // On an emulator an account without a mobile is asked to bind one before playing on.
        if (PluginHostCompat.isEmulator() && PluginCache.getUserProfileOrNull()?.mobile.isNullOrEmpty()) {
            // Started from the application context, which has no task, so NEW_TASK is required.
            context.startActivity(Intent(context, NotSupportEmulatorActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
