/*
 * Tells the server that the app lacks external storage read/write permission. The request goes out
 * only when the permission check fails, and nothing is shown to the user either way. Both
 * callbacks return early on cancel and sort the reply into an ApiResult by the same rules as the
 * login requests.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.hasRWExternalStoragePermission
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal fun reportExternalStoragePermDenied() {
  if (!PluginHostCompat.context.hasRWExternalStoragePermission()) {
    // Enqueued directly, with no superviseCall wrapping.
    val call = httpApi.reportNoStoragePermission()
    call.enqueue(object : Callback<ApiResponse<Void>> {

      override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
        if (call.isCanceled) return
        val result = if (!resp.isSuccessful) ApiResult.Error("服务器不稳定，请稍后重试") else {
          val body = resp.body()
          when {
            body == null -> ApiResult.Error("网络连接失败，请稍后重试")
            body.code != 0 -> ApiResult.Error(body.message, body.code)
            body.data == null -> ApiResult.Nil()
            else -> ApiResult.Success(body.data)
          }
        }
      }

      override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
        // Printed before the cancel check, so cancelled failures are logged too.
        tr.printStackTrace()
        if (call.isCanceled) return
        val result = ApiResult.Error(
            if (tr is SocketTimeoutException) {
              "网络连接超时，请稍后重试"
            } else {
              "网络连接失败，请稍后重试"
            }
        )
      }

    })
  }
}
