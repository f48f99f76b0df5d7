/*
 * A password-recovery screen: the user enters a mobile number, requests an SMS code, then submits
 * a new password together with that code. getSmsCode validates the number and sends the code
 * request; a successful reply starts a 60-second countdown that keeps the code button disabled.
 * alterPassword validates the number, the password and the code, then posts all three and
 * navigates back on success. Both requests go through superviseCall before being enqueued, and
 * each callback returns at once when its call is canceled, so a canceled call touches no views or
 * indicators.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.validateMobileNum
import com.valmelor.gamesdk.plugin.base.validateSMSCode
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.requireContext
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.internal.httpApi

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgetPwdFragment : BaseLoginFragment() {

    /**
     * Null until the first successful SMS send. It is kept so onDestroy can cancel it; it is not
     * reassigned while running because the button stays disabled until onFinish.
     */
    private var mCountDown: CountDownTimer? = null

    /**
     * Assigned in onViewCreated, before any click listener can fire, so the click handlers can
     * read them without checks.
     */
    private lateinit var mMobileEdit: EditText
    private lateinit var mPwdEdit: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mGetSmsCodeBtn: TextView
    private lateinit var mAlterPasswordBtn: LoadingButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_forget_pwd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mPwdEdit = view.findViewById(R.id.edit_password)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)
        mGetSmsCodeBtn = view.findViewById(R.id.btn_get_sms_code)
        mGetSmsCodeBtn.setOnClickListener { getSmsCode() }
        mAlterPasswordBtn = view.findViewById(R.id.alter_password)
        mAlterPasswordBtn.text = "设置新密码"
        mAlterPasswordBtn.setOnClickListener { alterPassword() }
        view.findViewById<View>(R.id.abc_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Cancelling here stops onTick and onFinish from writing to the button after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCountDown?.cancel()
    }

    private fun getSmsCode() {
        val mobile = mMobileEdit.text.toString().trim()
        if (validateMobileNum(requireContext(), mobile)) {
            loginService.showLoadIndicator()
            // sendSMSCode receives the literal "findpwd" along with the trimmed number.
            httpApi.sendSMSCode(mobile, "findpwd").also { superviseCall(it) }.enqueue(object : Callback<ApiResponse<Void>> {

                override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                    // The early return comes before dismissLoadIndicator, so a canceled call
                    // leaves the indicator as it was.
                    if (call.isCanceled) return
                    loginService.dismissLoadIndicator()
                    if (resp.isSuccessful) {
                        val response = resp.body()
                        // A null body becomes an Error, and a nonzero code becomes an Error
                        // carrying the server's message and code. Missing data becomes Nil, and
                        // anything else becomes Success. For example, a body with code 0 and null
                        // data yields Nil.
                        val result = when {
                            response == null -> ApiResult.Error("网络连接失败，请稍后重试")
                            response.code != 0 -> ApiResult.Error(response.message, response.code)
                            response.data == null -> ApiResult.Nil()
                            else -> ApiResult.Success(response.data)
                        }
                        // A Nil result (no data, as a Void call usually answers) counts as success
                        when (result) {
                            is ApiResult.Error -> requireContext().toast(result.error)
                            is ApiResult.Success, is ApiResult.Nil -> {
                                toast("短信发送成功，请及时查收。")
                                startCountDown()
                            }
                        }
                    } else {
                        // This branch handles a response that is not HTTP 2xx. The body is not
                        // read here; only a fixed message is shown.
                        ApiResult.Error("服务器不稳定，请稍后重试").also { requireContext().toast(it.error) }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                    // The stack trace is printed even for canceled calls, because it comes before
                    // the cancel check.
                    tr.printStackTrace()
                    if (call.isCanceled) return
                    loginService.dismissLoadIndicator()
                    // A SocketTimeoutException gets the timeout message; every other failure gets
                    // the generic connection message.
                    ApiResult.Error(
                            if (tr is SocketTimeoutException) "网络连接超时，请稍后重试"
                            else "网络连接失败，请稍后重试")
                            .also { requireContext().toast(it.error) }
                }
            })
        }
    }

    private fun startCountDown() {
        // The timer runs 60000 ms with a tick every 1000 ms. Integer division truncates, so 59999
        // ms remaining shows as "59s后获取".
        mCountDown = object : CountDownTimer(60000L, 1000L) {
            override fun onFinish() {
                mGetSmsCodeBtn.text = "获取验证码"
                mGetSmsCodeBtn.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1000}s后获取"
            }
        }.also { it.start() }
        // The button is disabled after the timer starts and is re-enabled only in onFinish.
        mGetSmsCodeBtn.isEnabled = false
    }

    /**
     * The checks run in order: mobile number, password non-empty, password at least 6 characters
     * after trimming, then SMS code. The first check that fails stops the request. For example,
     * "12345" has length 5 and is rejected.
     */
    private fun alterPassword() {
        val mobile = mMobileEdit.text.toString().trim()
        if (!validateMobileNum(requireContext(), mobile)) return
        val pwd = mPwdEdit.text.toString().trim()
        if (pwd.isEmpty()) {
            toast("请输入密码！")
            return
        } else if (pwd.length < 6) {
            toast("密码不得小于6位!")
            return
        }
        val smsCode = mSmsCodeEdit.text.toString().trim()
        if (!validateSMSCode(requireContext(), smsCode)) return

        // The loading state ends in both callbacks, except when the call was canceled.
        mAlterPasswordBtn.showLoading()
        httpApi.findBackPassword(mobile, pwd, smsCode).also { superviseCall(it) }.enqueue(object : Callback<ApiResponse<Void>> {
            override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) return
                mAlterPasswordBtn.hideLoading()
                ApiResult.Error(
                        if (tr is SocketTimeoutException) "网络连接超时，请稍后重试"
                        else "网络连接失败，请稍后重试")
                        .also { requireContext().toast(it.error) }
            }

            override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                if (call.isCanceled) return
                mAlterPasswordBtn.hideLoading()
                if (resp.isSuccessful) {
                    val response = resp.body()
                    val result = when {
                        response == null -> ApiResult.Error("网络连接失败，请稍后重试")
                        response.code != 0 -> ApiResult.Error(response.message, response.code)
                        response.data == null -> ApiResult.Nil()
                        else -> ApiResult.Success(response.data)
                    }
                    // On Success or Nil the screen pops back via onBackPressed; an Error only
                    // shows its message and keeps the user here.
                    when (result) {
                        is ApiResult.Error -> requireContext().toast(result.error)
                        is ApiResult.Success, is ApiResult.Nil -> {
                            toast("找回密码成功")
                            requireActivity().onBackPressed()
                        }
                    }
                } else {
                    ApiResult.Error("服务器不稳定，请稍后重试").also { requireContext().toast(it.error) }
                }
            }
        })
    }

    companion object {

        /**
         * Creates the fragment with no arguments; all its state comes from the layout.
         */
        fun newInstance() = ForgetPwdFragment()
    }

}
