/*
 * Posts one delayed check on the main looper for the time left until the cached profile's play
 * time reaches 3600 seconds. Each start cancels the pending check and recomputes it from the
 * cached profile. The service stops at once when there is no profile, the account is
 * authenticated, or the hour is already used up.
 */
package com.valmelor.gamesdk.plugin.base.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindActivity
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindCase

/**
 * For an account without real-name authentication, opens the visitor notice once its play time
 * reaches an hour. An account already past the hour got that notice at login.
 */
class TrialService : Service() {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mLimitReached = Runnable {
        // Comparing with == false means a profile authenticated in the meantime, or one no longer
        // cached, shows no notice.
        if (PluginCache.getUserProfileOrNull()?.isRealnameAuth == false) {
            // The service is not an activity, so starter adds the new-task flag.
            FCMRemindActivity.starter(this, FCMRemindCase.VISITOR_OVER_DURATION_LIMIT)
        }
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mHandler.removeCallbacks(mLimitReached)
        val profile = PluginCache.getUserProfileOrNull()
        if (profile == null || profile.isRealnameAuth || profile.playDuration >= LIMIT_SECONDS) {
            stopSelf()
        } else {
            // For example, playDuration 2400 gives (3600 − 2400) × 1000 = 1,200,000 ms, which is
            // twenty minutes.
            mHandler.postDelayed(mLimitReached, (LIMIT_SECONDS - profile.playDuration) * 1000L)
        }
        // Not sticky, so a killed service is not recreated and its pending check is gone.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mHandler.removeCallbacks(mLimitReached)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val LIMIT_SECONDS = 3600L

        fun starter(context: Context) {
            context.startService(Intent(context, TrialService::class.java))
        }
    }
}
