/*
 * Wraps one private preferences file named xk_game_sdk. Missing keys read as the given default,
 * null or 0L. Writes use apply, so they show up in memory at once and reach disk later.
 */
package com.valmelor.gamesdk.internal

import android.content.Context
import android.content.SharedPreferences
import com.valmelor.gamesdk.XKGameSdk

/**
 * The SDK's own SharedPreferences, in the context that the game handed to XKGameSdk.init.
 */
object Prefs {

    /**
     * Looked up on every access, so any call made before XKGameSdk.init sets the lateinit context
     * throws.
     */
    private val prefs: SharedPreferences
        get() = XKGameSdk.context.getSharedPreferences("xk_game_sdk", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
