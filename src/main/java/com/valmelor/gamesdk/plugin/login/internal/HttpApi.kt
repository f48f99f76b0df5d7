/*
 * Lazily creates the shared HttpService client, and computes the emulator flag once per process: 1
 * on an emulator, 0 otherwise.
 */
package com.valmelor.gamesdk.plugin.login.internal

import com.valmelor.gamesdk.internal.http.createHttpService
import com.valmelor.gamesdk.plugin.base.PluginHostCompat

val httpApi by lazy { createHttpService(HttpService::class.java) }

internal val emulatorState by lazy {
    when {
        PluginHostCompat.isEmulator() -> 1
        else -> 0
    }
}
