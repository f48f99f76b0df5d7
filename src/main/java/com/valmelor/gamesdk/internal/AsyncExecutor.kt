/*
 * Runs blocks either on a shared cached thread pool for blocking work or on the main thread's
 * looper for view updates.
 */
package com.valmelor.gamesdk.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object AsyncExecutor {

    private val mIoExecutor = Executors.newCachedThreadPool()
    private val mMainHandler = Handler(Looper.getMainLooper())

    fun runOnIoThread(block: () -> Unit) {
        mIoExecutor.execute(block)
    }

    fun runOnUiThread(block: () -> Unit) {
        mMainHandler.post(block)
    }
}
