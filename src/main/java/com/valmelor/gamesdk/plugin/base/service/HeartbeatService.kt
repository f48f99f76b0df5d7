/*
 * Keeps a runnable repeating on the main looper. Every 60 seconds it posts a heartbeat of 60
 * seconds of play time and schedules itself again. It stops the service once no user is logged in.
 * Replies are ignored and failures are only printed, so a lost beat is not resent.
 */
package com.valmelor.gamesdk.plugin.base.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.plugin.base.baseHttpApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * While a user is logged in, reports a minute of play time to the server every minute.
 */
class HeartbeatService : Service() {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mBeat = object : Runnable {
        override fun run() {
            // Checked at each beat, so a cleared token ends the loop within one interval.
            if (!XKGameSdk.isLogged) {
                stopSelf()
                return
            }
            baseHttpApi.heartbeat(INTERVAL_SECONDS).enqueue(object : Callback<ApiResponse<Void>> {
                override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {}

                override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                    tr.printStackTrace()
                }
            })
            // Rescheduled right after enqueueing, without waiting for the reply.
            mHandler.postDelayed(this, INTERVAL_SECONDS * 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Dropping any pending beat first keeps repeated starts from running two chains. For
        // example, a second start at 90 s moves the next beat from 120 s to 150 s.
        mHandler.removeCallbacks(mBeat)
        mHandler.postDelayed(mBeat, INTERVAL_SECONDS * 1000L)
        // Sticky, so the system may recreate a killed service, and the loop then resumes after one
        // interval.
        return START_STICKY
    }

    override fun onDestroy() {
        mHandler.removeCallbacks(mBeat)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val INTERVAL_SECONDS = 60

        fun starter(context: Context) {
            context.startService(Intent(context, HeartbeatService::class.java))
        }
    }
}
