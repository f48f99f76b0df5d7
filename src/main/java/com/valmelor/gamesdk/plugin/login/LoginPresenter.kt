/*
 * Runs the trial (quick-register) login. It makes a six-digit password, sends it with the device
 * MAC address to the quick-register endpoint, and turns the Retrofit callbacks into view updates.
 * The call is passed through superviseCall, and both callbacks return early when call.isCanceled
 * is true. cancelCall forwards to onClear. On success the view gets the profile plus an
 * AccountRecord holding the generated password, and then the host is told about the new
 * registration. saveAccountAndLoginRecord stores the records on an IO thread.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.internal.AsyncExecutor
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.ui.ComponentPresenter
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.getMacAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter(private val mView: LoginContract.View) :
    ComponentPresenter(), LoginContract.Presenter {
    override fun trial() {
        val pwd = generateRandomPwd()
        mView.showLoadIndicator()
        // The password is made before the request so the same value can go into the AccountRecord
        // on success.
        superviseCall(httpApi.quickRegister(pwd, PluginHostCompat.context.getMacAddress()))
            .enqueue(object : Callback<ApiResponse<UserProfile>> {
            override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call also ends up in onFailure, so it returns here without touching
                // the indicator or showing an error.
                if (call.isCanceled) return

                mView.dismissLoadIndicator()
                // A timeout gets its own message; any other throwable gets the general network
                // message.
                val msg = if (tr is SocketTimeoutException) "网络连接超时，请稍后重试" else "网络连接失败，请稍后重试"
                ApiResult.Error(msg).onFailure(PluginHostCompat.context)
            }

            override fun onResponse(
                call: Call<ApiResponse<UserProfile>>,
                resp: Response<ApiResponse<UserProfile>>
            ) {
                if (call.isCanceled) return

                mView.dismissLoadIndicator()
                // The checks run in this order: HTTP status, then a null body, then the API code,
                // where 0 means success. Each check reports its own error and stops.
                if (!resp.isSuccessful) {
                    ApiResult.Error("服务器不稳定，请稍后重试").onFailure(PluginHostCompat.context)
                    return
                }

                val body = resp.body()
                if (body == null) {
                    ApiResult.Error("网络连接失败，请稍后重试").onFailure(PluginHostCompat.context)
                    return
                }
                if (body.code != 0) {
                    ApiResult.Error(body.message, body.code).onFailure(PluginHostCompat.context)
                    return
                }
                // A code-0 response with no data becomes ApiResult.Nil instead of Success. The
                // chained onSuccess and onFailure then handle whichever result it is.
                if (body.data == null) {
                    ApiResult.Nil()
                } else {
                    ApiResult.Success(body.data)
                }.onSuccess { data ->
                    val ar = AccountRecord(data, pwd)
                    // First the view gets the profile and record, then the storage-permission
                    // report runs, then the new-registration notice.
                    mView.onTrialLoginSuccess(data, ar)
                    reportExternalStoragePermDenied()
                    newRegister()
                }.onFailure(PluginHostCompat.context)
            }
        })
    }

    override fun newRegister() {
        PluginHostCompat.onNewRegisterUser()
    }

    override fun cancelCall() {
        onClear()
    }

    // Six random digits used as the trial account password
    private fun generateRandomPwd(): String {
        val random = SecureRandom()
        // Each digit is drawn on its own from 0 to 9, so leading zeros are kept, as in "042917".
        return (1..6).joinToString("") { random.nextInt(10).toString() }
    }

    override fun saveAccountAndLoginRecord(accountRecord: AccountRecord?, loginRecord: LoginRecord) {
        // Both writes run in one background task, and the caller does not wait for them. The
        // account record is saved first, and only when it is non-null; the login record is always
        // saved.
        AsyncExecutor.runOnIoThread {
            if (accountRecord != null) {
                AccountRepository.getInstance().saveAccountRecord(accountRecord)
            }

            AccountRepository.getInstance().saveLoginRecord(loginRecord)
        }
    }
}
