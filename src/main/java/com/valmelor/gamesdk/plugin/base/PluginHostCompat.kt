/*
 * Gives the plugin live read access to what XKGameSdk.init stored, so values follow any later
 * init, and context throws before the first one. It also carries login outcomes, new-registration
 * notices and the floater back to XKGameSdk. Success goes through XKGameSdk.onLoginSuccess, which
 * stores the token before telling the listener. Failure and new registration go straight to the
 * listener and are dropped when none is set.
 */
package com.valmelor.gamesdk.plugin.base

import android.app.Activity
import android.content.Context
import android.os.Build
import com.valmelor.gamesdk.UserToken
import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.internal.floater.Floater

/**
 * The plugin's side of the host: what the game handed to XKGameSdk, and the calls back to it.
 */
object PluginHostCompat {

    val context: Context
        get() = XKGameSdk.context

    val appId: Int
        get() = XKGameSdk.appId

    val channelId: String
        get() = XKGameSdk.channelId

    fun getMainActivity(): Activity? = XKGameSdk.mainActivity

    /** The game activity's configuration orientation. */
    val gameActivityOrientation: Int
        get() = (getMainActivity() ?: context).resources.configuration.orientation

    /**
     * Answers true as soon as any single fingerprint, model, hardware or product marker matches.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.contains("sdk")

    fun onLoginSuccess(token: UserToken) = XKGameSdk.onLoginSuccess(token)

    fun onLoginFailed() {
        XKGameSdk.listener?.onLoginFailed()
    }

    fun onNewRegisterUser() {
        XKGameSdk.listener?.onNewRegisterUser()
    }

    fun setFloaterImpl(floater: Floater) {
        // Replaces any earlier floater; XKGameSdk.init resets it to null.
        XKGameSdk.floater = floater
    }
}
