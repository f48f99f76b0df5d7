/*
 * Screen for binding a mobile number to the account: the user enters a number, requests an SMS
 * code, then submits the number and code together. onViewCreated wires the buttons to getSmsCode
 * and bindMobile, and each of those validates its input before sending a request. A successful
 * code request starts a 60-second countdown that keeps the code button disabled. A successful bind
 * stores the number in the cached profile and closes the host activity. Every failure path ends in
 * a toast, and every path that reaches the UI first clears its own loading state: the host's
 * indicator for getSmsCode, the submit button's spinner for bindMobile.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.requireContext
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.ui.BaseFragment
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorView
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.base.validateMobileNum
import com.valmelor.gamesdk.plugin.base.validateSMSCode
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindingMobileFragment : BaseFragment() {
    companion object {
        /**
         * Bundle key under which newInstance stores the flag that onViewCreated reads to show or
         * hide the close button.
         */
        private const val KEY_CLOSEABLE = "CANCELABLE"

        /**
         * Storing the flag in arguments rather than a field lets it be read again when the system
         * recreates the fragment. The default of true shows the close button.
         */
        fun newInstance(closeable: Boolean = true): BindingMobileFragment {
            val fragment = BindingMobileFragment()
            val args = Bundle()
            args.putBoolean(KEY_CLOSEABLE, closeable)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mMobileEdit: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mGetSmsCodeBtn: TextView
    private lateinit var mSubmitBtn: LoadingButton
    private var mCountDown: CountDownTimer? = null
    /**
     * Set only when the host context implements LoadIndicatorView. Otherwise it stays null and
     * getSmsCode runs without a visible indicator.
     */
    private var mLoadIndicator: LoadIndicatorView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoadIndicatorView) {
            mLoadIndicator = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bind_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)
        mGetSmsCodeBtn = view.findViewById(R.id.btn_get_sms_code)
        mGetSmsCodeBtn.setOnClickListener {
            getSmsCode()
        }

        mSubmitBtn = view.findViewById(R.id.abc_submit)
        mSubmitBtn.setText("提交")
        mSubmitBtn.setOnClickListener { bindMobile() }

        val closeView = view.findViewById<View>(R.id.abc_close)
        // With no arguments at all the close button is shown. If a Bundle exists but lacks the
        // key, getBoolean returns false and the button is hidden.
        val closeable = arguments?.getBoolean(KEY_CLOSEABLE) ?: true
        closeView.visibility = if (closeable) View.VISIBLE else View.GONE
        closeView.setOnClickListener { requireActivity().finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so its callbacks no longer update the button after the
        // fragment is gone.
        mCountDown?.cancel()
    }

    private fun getSmsCode() {
        val mobileNum = mMobileEdit.text.toString().trim()
        if (!validateMobileNum(requireContext(), mobileNum)) {
            return
        }

        // Must be matched by dismissLoadIndicator on every path below that reaches the UI.
        mLoadIndicator?.showLoadIndicator()
        httpApi.sendSMSCode(mobileNum, "bind")
                .superviseCall()
                .enqueue(object : Callback<ApiResponse<Void>> {
                    override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                        tr.printStackTrace()
                        // A cancelled call returns before any UI work, including dismissing the
                        // indicator.
                        if (call.isCanceled) {
                            return
                        }

                        mLoadIndicator?.dismissLoadIndicator()
                        // Timeouts get their own message. Every other transport error shares one
                        // generic message.
                        val msg = when (tr) {
                            is SocketTimeoutException -> "网络连接超时，请稍后重试"
                            else -> "网络连接失败，请稍后重试"
                        }
                        requireContext().toast(ApiResult.Error(msg).error)
                    }

                    override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                        if (call.isCanceled) {
                            return
                        }

                        mLoadIndicator?.dismissLoadIndicator()
                        // Non-2xx HTTP status: the body is not inspected.
                        if (!resp.isSuccessful) {
                            requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                            return
                        }

                        val body = resp.body()
                        // A 2xx reply with no parseable body is treated as a connection failure.
                        if (body == null) {
                            requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                            return
                        }

                        // A body code of 0 means success. Any other code shows the server's own
                        // message together with that code.
                        if (body.code != 0) {
                            requireContext().toast(ApiResult.Error(body.message, body.code).error)
                            return
                        }


                        // A Void payload is normally absent, so a successful reply usually lands
                        // in Nil, which counts as success like a data value does.
                        val result: ApiResult<Void?> = if (body.data == null) {
                            ApiResult.Nil()
                        } else {
                            ApiResult.Success(body.data)
                        }
                        val context = requireContext()

                        when (result) {
                            is ApiResult.Success, is ApiResult.Nil -> {
                                toast("短信发送成功，请及时查收。")
                                // The countdown starts only after the server confirms the send, so
                                // a failed request leaves the button usable.
                                startCountDown()
                            }
                            is ApiResult.Error -> context.toast(result.error)
                        }
                    }
                })
    }

    private fun startCountDown() {
        // Runs for 60 seconds and ticks once per second.
        mCountDown = object : CountDownTimer(60_000L, 1_000L) {
            override fun onFinish() {
                mGetSmsCodeBtn.text = "获取验证码"
                mGetSmsCodeBtn.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down. For example, 45,300 ms remaining shows 45.
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1_000}s后获取"
            }
        }
        mCountDown?.start()
        // The button stays disabled until onFinish re-enables it.
        mGetSmsCodeBtn.isEnabled = false
    }

    /**
     * Both fields are trimmed and validated before any request, and a failed check returns
     * silently after the validator has had its say.
     */
    private fun bindMobile() {
        val mobileNum = mMobileEdit.text.toString().trim()
        val smsCode = mSmsCodeEdit.text.toString().trim()
        if (!validateMobileNum(requireContext(), mobileNum)) {
            return
        }
        if (!validateSMSCode(requireContext(), smsCode)) {
            return
        }

        // Uses the submit button's own spinner rather than the host indicator. Each path that
        // reaches the UI below hides it again.
        mSubmitBtn.showLoading()
        httpApi.bindMobile(mobileNum, smsCode)
                .superviseCall()
                .enqueue(object : Callback<ApiResponse<Void>> {
                    override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                        tr.printStackTrace()
                        // A cancelled call returns before any UI work, leaving the spinner as it
                        // is.
                        if (call.isCanceled) {
                            return
                        }

                        mSubmitBtn.hideLoading()
                        val msg = when (tr) {
                            is SocketTimeoutException -> "网络连接超时，请稍后重试"
                            else -> "网络连接失败，请稍后重试"
                        }
                        requireContext().toast(ApiResult.Error(msg).error)
                    }

                    override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                        if (call.isCanceled) {
                            return
                        }

                        mSubmitBtn.hideLoading()
                        if (!resp.isSuccessful) {
                            requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                            return
                        }

                        val body = resp.body()
                        if (body == null) {
                            requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                            return
                        }

                        // Same response checks as getSmsCode: HTTP status, then a missing body,
                        // then a body code other than 0.
                        if (body.code != 0) {
                            requireContext().toast(ApiResult.Error(body.message, body.code).error)
                            return
                        }


                        val result: ApiResult<Void?> = if (body.data == null) {
                            ApiResult.Nil()
                        } else {
                            ApiResult.Success(body.data)
                        }
                        val context = requireContext()

                        when (result) {
                            is ApiResult.Success, is ApiResult.Nil -> {
                                toast("绑定手机成功")
                                // Updates the cached profile only if one exists, so views reading
                                // the cache see the new number without a reload. A null profile is
                                // skipped.
                                PluginCache.getUserProfileOrNull()?.mobile = mobileNum
                                // Finishing the activity closes the whole binding flow, including
                                // any reminder screen that led here.
                                requireActivity().finish()
                            }
                            is ApiResult.Error -> context.toast(result.error)
                        }
                    }
                })
    }
}
