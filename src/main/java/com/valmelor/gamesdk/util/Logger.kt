/*
 * Thin wrappers over android.util.Log for tagged error and debug messages.
 */
package com.valmelor.gamesdk.util

import android.util.Log

object Logger {
    fun err(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
