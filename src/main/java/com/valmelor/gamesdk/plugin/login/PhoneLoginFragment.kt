/*
 * Implements a phone-number login screen: the user enters a mobile number, asks for an SMS code,
 * then sends the number and code to log in. Both requests go through httpApi, are wrapped by
 * superviseCall and are enqueued with Retrofit callbacks. Each callback first drops cancelled
 * calls, then checks the HTTP status, a missing body, a nonzero envelope code and finally
 * ApiResult.of. A successful code request starts a 60-second timer, held in mCountDown, that keeps
 * the send button disabled. A successful login passes the returned profile and an AccountRecord to
 * loginService.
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
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.validateMobileNum
import com.valmelor.gamesdk.plugin.base.validateSMSCode
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.requireContext
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.getMacAddress
import com.valmelor.gamesdk.util.isNotNullOrEmpty
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneLoginFragment : BaseLoginFragment() {

    companion object {
        private const val TAG = "PhoneLoginFragment"

        private const val KEY_MOBILE = "MOBILE"
        private const val KEY_GET_SMS_CODE_NOW = "GET_SMS_CODE_NOW"

        /**
         * The number and flag are stored in the arguments Bundle. With the defaults, mobile is
         * null and the flag is false, so onActivityCreated neither fills the field nor sends a
         * code.
         */
        fun newInstance(mobile: String? = null, getSmsCodeNow: Boolean = false): PhoneLoginFragment =
            PhoneLoginFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_MOBILE, mobile)
                    putBoolean(KEY_GET_SMS_CODE_NOW, getSmsCodeNow)
                }
            }
    }

    /**
     * These are bound in onViewCreated, so reading them earlier throws
     * UninitializedPropertyAccessException. The automatic send in onActivityCreated depends on
     * that order.
     */
    private lateinit var mMobileEdit: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mGetSmsCodeBtn: TextView
    private lateinit var mLoginBtn: LoadingButton

    /**
     * This stays null until the first successful code request. onDestroy cancels whatever timer it
     * holds, so no later tick writes to the button.
     */
    private var mCountDown: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_phone_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)

        mGetSmsCodeBtn = view.findViewById(R.id.btn_get_sms_code)
        // The click only starts getSmsCode. Validation and the network call happen there, and the
        // countdown disables this button to block repeat requests.
        mGetSmsCodeBtn.setOnClickListener {
            getSmsCode()
        }

        mLoginBtn = view.findViewById(R.id.login)
        mLoginBtn.setText("立即登录")
        mLoginBtn.setOnClickListener {
            login()
        }

        view.findViewById<View>(R.id.abc_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the fragment was created without arguments, for example directly rather than through
        // newInstance, nothing is filled in.
        val args = arguments ?: return
        val mobile = args.getString(KEY_MOBILE)
        val getSmsCodeNow = args.getBoolean(KEY_GET_SMS_CODE_NOW)

        // The code is sent automatically only when a non-empty number was passed and the flag is
        // true, and not again when the fragment is recreated. This runs after onViewCreated, so
        // the edit fields are already bound.
        if (mobile.isNotNullOrEmpty() && getSmsCodeNow && savedInstanceState == null) {
            mMobileEdit.setText(mobile)
            getSmsCode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mCountDown?.cancel()
    }

    private fun getSmsCode() {
        // The number is trimmed so that surrounding spaces do not fail validateMobileNum. If
        // validation fails, no request is sent and no indicator is shown.
        val mobile = mMobileEdit.text.toString().trim()

        val context = requireContext()

        if (!validateMobileNum(context, mobile)) {
            return
        }

        // Every non-cancelled outcome in both callbacks dismisses this indicator. A cancelled call
        // returns before dismissing it.
        loginService.showLoadIndicator()
        httpApi.sendSMSCode(mobile, "phonelogin").superviseCall().enqueue(object : Callback<ApiResponse<Void>> {
            override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                // A cancelled call stops here without touching the indicator, the context or the
                // views.
                if (call.isCanceled) {
                    return
                }

                loginService.dismissLoadIndicator()

                // The checks run in a fixed order: a non-2xx HTTP status, then a null body, then a
                // nonzero code in the envelope. Each one shows its own toast and returns before
                // the next is reached.
                if (!resp.isSuccessful) {
                    val result = ApiResult.Error("服务器不稳定，请稍后重试")
                    with(result) {
                        requireContext().toast(error)
                    }
                    return
                }

                val respData = resp.body() ?: kotlin.run {
                    val result = ApiResult.Error("网络连接失败，请稍后重试")
                    with(result) {
                        requireContext().toast(error)
                    }
                    return
                }

                if (respData.code != 0) {
                    val result = ApiResult.Error(respData.message, respData.code)
                    with(result) {
                        requireContext().toast(error)
                    }
                    return
                }

                // A code of 0 is already guaranteed here. ApiResult.of still decides between Error
                // and Success or Nil (no data, as this Void call usually answers); both start the
                // cooldown.
                with(ApiResult.of(respData)) {
                    val ctx = requireContext()
                    if (this is ApiResult.Error) {
                        ctx.toast(error)
                    } else if (this is ApiResult.Success || this is ApiResult.Nil) {
                        toast("短信发送成功，请及时查收。")
                        startCountDown()
                    }
                }
            }

            // The stack trace is printed even for cancelled calls, because the cancel check comes
            // after it.
            override fun onFailure(call: Call<ApiResponse<Void>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                loginService.dismissLoadIndicator()
                // A SocketTimeoutException gets the timeout message. Any other throwable gets the
                // generic connection-failure message.
                val result = if (t is SocketTimeoutException) {
                    ApiResult.Error("网络连接超时，请稍后重试")
                } else {
                    ApiResult.Error("网络连接失败，请稍后重试")
                }

                with(result) {
                    requireContext().toast(error)
                }
            }
        })
    }

    /**
     * The timer counts 60 000 ms in 1 000 ms ticks. For example, with 42 500 ms left the label
     * shows 42, because integer division drops the remainder.
     */
    private fun startCountDown() {
        mCountDown = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1000}s后获取"
            }

            override fun onFinish() {
                mGetSmsCodeBtn.text = "获取验证码"
                mGetSmsCodeBtn.isEnabled = true
            }
        }

        mCountDown?.start()
        // The button is disabled just after start and is enabled again only in onFinish. Until
        // then the user cannot request another code.
        mGetSmsCodeBtn.isEnabled = false
    }

    private fun login() {
        // Both fields are trimmed first. The number is validated before the code, so an invalid
        // number stops here before the code is checked at all.
        val mobile = mMobileEdit.text.toString().trim()
        val smsCode = mSmsCodeEdit.text.toString().trim()

        val context = requireContext()

        if (!validateMobileNum(context, mobile)) {
            return
        }

        if (!validateSMSCode(context, smsCode)) {
            return
        }

        // Both non-cancelled callbacks hide this button's loading state before they handle the
        // result.
        mLoginBtn.showLoading()

        // The device address from getMacAddress is sent along with the number and the SMS code.
        httpApi.mobileLogin(mobile, smsCode, context.getMacAddress())
            .superviseCall()
            .enqueue(object : Callback<ApiResponse<UserProfile>> {
                override fun onResponse(call: Call<ApiResponse<UserProfile>>, resp: Response<ApiResponse<UserProfile>>) {
                    if (call.isCanceled) {
                        return
                    }

                    mLoginBtn.hideLoading()

                    // The checks run in the same order as in getSmsCode. Here, though, each error
                    // branch chooses by the result's code between a toast and the
                    // ForbiddenLoginAlertDialog.
                    if (!resp.isSuccessful) {
                        val result = ApiResult.Error("服务器不稳定，请稍后重试")
                        with(result) {
                            // Code 1503 means the account is barred from logging in
                            if (code != 1503) {
                                toast(error)
                            } else {
                                val dialog = ForbiddenLoginAlertDialog.newInstance(error)
                                // The dialog is attached to the hosting activity's
                                // supportFragmentManager, not to this fragment's own manager.
                                dialog.show(requireActivity().supportFragmentManager)
                            }
                        }
                        return
                    }

                    val respData = resp.body() ?: kotlin.run {
                        val result = ApiResult.Error("网络连接失败，请稍后重试")
                        with(result) {
                            if (code != 1503) {
                                toast(error)
                            } else {
                                val dialog = ForbiddenLoginAlertDialog.newInstance(error)
                                dialog.show(requireActivity().supportFragmentManager)
                            }
                        }
                        return
                    }

                    if (respData.code != 0) {
                        val result = ApiResult.Error(respData.message, respData.code)
                        with(result) {
                            if (code != 1503) {
                                toast(error)
                            } else {
                                val dialog = ForbiddenLoginAlertDialog.newInstance(error)
                                dialog.show(requireActivity().supportFragmentManager)
                            }
                        }
                        return
                    }

                    // The nonzero codes have already returned above. ApiResult.of now yields Error
                    // or Success; a Nil result matches neither branch, so nothing visible happens.
                    with(ApiResult.of(respData)) {
                        if (this is ApiResult.Error) {
                            if (code != 1503) {
                                toast(error)
                            } else {
                                val dialog = ForbiddenLoginAlertDialog.newInstance(error)
                                dialog.show(requireActivity().supportFragmentManager)
                            }
                        } else if (this is ApiResult.Success) {
                            // A new registration is reported to loginService before the
                            // login-success call.
                            if (data.isNewRegister) {
                                loginService.newRegister()
                            }
                            // The record is built from the returned profile together with the SMS
                            // code the user entered.
                            val accRecord = AccountRecord(data, smsCode)
                            // Handing the profile and the record to loginService is the only path
                            // by which a login completes in this fragment.
                            loginService.onLoginSuccess(data, accRecord)
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<UserProfile>>, t: Throwable) {
                    t.printStackTrace()
                    if (call.isCanceled) {
                        return
                    }
                    mLoginBtn.hideLoading()
                    // As in getSmsCode, timeouts get their own message and every other failure
                    // shares the generic connection message.
                    val result = if (t is SocketTimeoutException) {
                        ApiResult.Error("网络连接超时，请稍后重试")
                    } else {
                        ApiResult.Error("网络连接失败，请稍后重试")
                    }

                    with(result) {
                        if (code != 1503) {
                            toast(error)
                        } else {
                            val dialog = ForbiddenLoginAlertDialog.newInstance(error)
                            dialog.show(requireActivity().supportFragmentManager)
                        }
                    }
                }
            })
    }

}
