/*
 * Keeps the latest floater configuration in memory and refreshes it from the server. loadConfig
 * sends an asynchronous request. Each outcome that is not cancelled is wrapped in an ApiResult: a
 * transport failure, an HTTP error, an empty body, a non-zero code, missing data, or the data
 * itself. That result is passed to onSuccess, whose lambda stores the value through put. get
 * returns null until something has been stored.
 */
package com.valmelor.gamesdk.plugin.floater

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.login.internal.FloaterConfig
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object FloaterConfigCached {
    /**
     * Null until put runs; each put replaces it, and nothing here clears it.
     */
    private var mConfig: FloaterConfig? = null

    fun put(config: FloaterConfig) {
        mConfig = config
    }

    fun get(): FloaterConfig? = mConfig

    fun loadConfig() {
        httpApi
            .getFloaterConfig()
            .enqueue(object : Callback<ApiResponse<FloaterConfig>> {
                override fun onFailure(call: Call<ApiResponse<FloaterConfig>>, tr: Throwable) {
                    tr.printStackTrace()
                    // A cancelled call returns here after the trace is printed, leaving the cache
                    // unchanged.
                    if (call.isCanceled) return
                    // Timeouts get their own message; any other Throwable falls to the generic
                    // connection-failure text.
                    val error: String = if (tr is SocketTimeoutException) {
                        "网络连接超时，请稍后重试"
                    } else {
                        "网络连接失败，请稍后重试"
                    }
                    ApiResult.Error(error).onSuccess { data ->
                        put(data)
                    }
                }

                override fun onResponse(
                    call: Call<ApiResponse<FloaterConfig>>,
                    resp: Response<ApiResponse<FloaterConfig>>
                ) {
                    if (call.isCanceled) return
                    if (!resp.isSuccessful) {
                        val error = "服务器不稳定，请稍后重试"
                        ApiResult.Error(error).onSuccess { data ->
                            put(data)
                        }
                        return
                    }
                    val body: ApiResponse<FloaterConfig>? = resp.body()
                    if (body == null) {
                        val error = "网络连接失败，请稍后重试"
                        ApiResult.Error(error).onSuccess { data ->
                            put(data)
                        }
                        return
                    }
                    // A non-zero code counts as a server-side failure and carries the server's
                    // message and code into the error.
                    if (body.code != 0) {
                        ApiResult.Error(body.message, body.code).onSuccess { data ->
                            put(data)
                        }
                        return
                    }
                    // Code 0 with no data becomes Nil, so only a non-null body.data reaches
                    // Success.
                    if (body.data == null) {
                        ApiResult.Nil().onSuccess { data ->
                            put(data)
                        }
                    } else {
                        ApiResult.Success<FloaterConfig>(body.data).onSuccess { data ->
                            put(data)
                        }
                    }
                }
            })
    }
}
