/*
 * Runs a registration screen with two modes, chosen by a tab group: a username and password form
 * filled in with random credentials, and a mobile number form that needs an SMS code. The register
 * button checks the agreement box first. It then calls one of two request methods, based on the
 * mode field that the tab listener keeps up to date. Each request is queued asynchronously. Its
 * callbacks return early for canceled calls, clear the loading state, show a toast for transport,
 * HTTP, empty-body and nonzero server-code failures, and pass a returned profile to loginService.
 * A successful SMS send starts a 60-second timer that locks the send button, and the timer is
 * canceled when the view is destroyed.
 */
package com.valmelor.gamesdk.plugin.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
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
import com.valmelor.gamesdk.plugin.base.ui.H5PageActivity
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.Logger
import com.valmelor.gamesdk.util.getMacAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hosts both registration modes and hands navigation, loading indicators and the final login step
 * to loginService from BaseLoginFragment.
 */
class RegisterFragment : BaseLoginFragment() {

    /**
     * Bound in onViewCreated; because they are lateinit, any access before that point throws.
     */
    private lateinit var mUsernameEdit: EditText
    private lateinit var mPasswordEdit: EditText
    private lateinit var mMobileEdit: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mGetSmsCodeBtn: TextView

    // 0 = username registration, 1 = mobile registration
    private var mRegisterScene: Int = 0
    /**
     * Holds the active resend timer so onDestroyView can cancel it; it stays null until the first
     * successful SMS send.
     */
    private var mCountDown: CountDownTimer? = null

    /**
     * Shows its own spinner while a register request is in flight; every callback path except a
     * canceled call hides it again.
     */
    private lateinit var mRegisterBtn: LoadingButton
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabRegisterWays: RadioGroup = view.findViewById(R.id.register_tabs)
        val normalRegIdc = view.findViewById<View>(R.id.normal_reg_idc)
        val mobileRegIdc = view.findViewById<View>(R.id.mobile_reg_idc)
        val normalRegLayout = view.findViewById<View>(R.id.normal_reg_layout)
        val mobileRegLayout = view.findViewById<View>(R.id.mobile_reg_layout)
        val userAgreement: CheckBox = view.findViewById(R.id.user_agreement_cb)

        mUsernameEdit = view.findViewById(R.id.edit_username)
        mPasswordEdit = view.findViewById(R.id.edit_password)
        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)
        mGetSmsCodeBtn = view.findViewById(R.id.btn_get_sms_code)
        mRegisterBtn = view.findViewById(R.id.register)

        // The normal tab is checked before the listener is attached, so this first selection does
        // not fire it and the mode stays at its default of 0.
        tabRegisterWays.check(R.id.tab_normal)
        tabRegisterWays.setOnCheckedChangeListener { _, checkedId ->
            val isNormal = checkedId == R.id.tab_normal
            // Any checked id other than the normal tab counts as mobile mode, so checking the
            // mobile tab sets 1 and checking the normal tab sets 0.
            mRegisterScene = if (isNormal) {
                0
            } else {
                1
            }
            // INVISIBLE, unlike GONE, keeps the hidden form's space reserved, so switching tabs
            // does not shift the layout.
            normalRegLayout.visibility = if (isNormal) View.VISIBLE else View.INVISIBLE
            normalRegIdc.visibility = if (isNormal) View.VISIBLE else View.INVISIBLE
            mobileRegLayout.visibility = if (isNormal) View.INVISIBLE else View.VISIBLE
            mobileRegIdc.visibility = if (isNormal) View.INVISIBLE else View.VISIBLE
        }
        mRegisterBtn.text = "立即注册"
        mRegisterBtn.setOnClickListener {
            // The agreement check guards both modes; while it is unchecked, no field is validated
            // and no request is sent.
            if (!userAgreement.isChecked) {
                toast("请先同意《蓝鲸互娱许可及服务协议》")
                return@setOnClickListener
            }
            // The mode field from the tab listener is the only thing that decides which request
            // method runs.
            if (mRegisterScene == 0) {
                normalRegister()
            } else {
                mobileRegister()
            }
        }
        mGetSmsCodeBtn.setOnClickListener {
            getSmsCode()
        }
        view.findViewById<View>(R.id.user_agreement).setOnClickListener {
            H5PageActivity.starter(requireActivity(), "https://www.sdk-vendor.example/index/xieyi?inApp=-1")
        }
        view.findViewById<View>(R.id.trial).setOnClickListener {
            loginService.trial()
        }
        view.findViewById<View>(R.id.abc_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Runs after onViewCreated, so the lateinit edit fields are already bound; for example, it
     * fills in xk0384712956 and 402918, and both pass the six-character minimum in normalRegister.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mUsernameEdit.setText(generateRandomUsername())
        mPasswordEdit.setText(generateRandomPwd())
    }

    override fun onDestroyView() {
        // Canceling here stops pending ticks from updating the send button after its view has been
        // destroyed.
        mCountDown?.cancel()
        super.onDestroyView()
    }

    /**
     * Checks the number, shows the shared load indicator, and asks the server to send a code with
     * the "phonelogin" scene; the callbacks close the indicator and then either start the resend
     * timer or handle the error.
     */
    private fun getSmsCode() {
        val mobile = mMobileEdit.text.toString().trim()
        // On bad input the helper returns false and this method simply stops; any message the user
        // sees comes from validateMobileNum.
        if (!validateMobileNum(requireContext(), mobile)) {
            return
        }
        loginService.showLoadIndicator()
        httpApi.sendSMSCode(mobile, "phonelogin")
            .superviseCall()
            .enqueue(object : Callback<ApiResponse<Void>> {
                override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                    tr.printStackTrace()
                    // A canceled call returns before the indicator is dismissed, so no toast or
                    // redirect follows a cancellation.
                    if (call.isCanceled) {
                        return
                    }
                    loginService.dismissLoadIndicator()
                    // A timeout gets its own message; any other throwable gets the generic
                    // network-failure message.
                    val result = ApiResult.Error(
                        if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        }
                    )
                    // Every error path compares the code with 1039, which the log line treats as
                    // an already registered number; that case goes to loginService.smsLogin with
                    // the mobile number and true instead of a toast.
                    if (result.code == 1039) {
                        Logger.debug(
                            TAG,
                            "response code=${result.code}，该手机号已注册过"
                        )
                        loginService.smsLogin(mobile, true)
                    } else {
                        toast(result.error)
                    }
                }

                override fun onResponse(
                    call: Call<ApiResponse<Void>>,
                    resp: Response<ApiResponse<Void>>
                ) {
                    if (call.isCanceled) {
                        return
                    }
                    loginService.dismissLoadIndicator()
                    // Any non-2xx HTTP status produces a fixed message and never reads the body.
                    if (!resp.isSuccessful) {
                        val result = ApiResult.Error("服务器不稳定，请稍后重试")
                        if (result.code == 1039) {
                            Logger.debug(
                                TAG,
                                "response code=${result.code}，该手机号已注册过"
                            )
                            loginService.smsLogin(mobile, true)
                        } else {
                            toast(result.error)
                        }
                        return
                    }
                    val body = resp.body()
                    if (body == null) {
                        val result = ApiResult.Error("网络连接失败，请稍后重试")
                        if (result.code == 1039) {
                            Logger.debug(
                                TAG,
                                "response code=${result.code}，该手机号已注册过"
                            )
                            loginService.smsLogin(mobile, true)
                        } else {
                            toast(result.error)
                        }
                        return
                    }
                    // The server reports failures in body.code: only 0 means success, and any
                    // other value shows body.message as the error text.
                    if (body.code != 0) {
                        val result = ApiResult.Error(body.message, body.code)
                        if (result.code == 1039) {
                            Logger.debug(
                                TAG,
                                "response code=${result.code}，该手机号已注册过"
                            )
                            loginService.smsLogin(mobile, true)
                        } else {
                            toast(result.error)
                        }
                    } else {
                        // With code 0, a Nil or a Success result both lead to the success toast
                        // and the countdown.
                        val result = if (body.data == null) {
                            ApiResult.Nil()
                        } else {
                            ApiResult.Success(body.data)
                        }
                        if (result is ApiResult.Error) {
                            if (result.code == 1039) {
                                Logger.debug(TAG, "response code=${result.code}，该手机号已注册过")
                                loginService.smsLogin(mobile, true)
                            } else {
                                toast(result.error)
                            }
                        } else {
                            toast("短信发送成功，请及时查收。")
                            startCountDown()
                        }
                    }
                }
            })
    }

    private fun startCountDown() {
        // Runs 60000 ms in 1000 ms ticks; onTick shows the remaining whole seconds by integer
        // division, so 45300 ms shows 45.
        mCountDown = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                // When the timer ends, the label is restored from the string resource and the
                // button is enabled again.
                mGetSmsCodeBtn.setText(R.string.get_sms_code)
                mGetSmsCodeBtn.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1000}s后获取"
            }
        }.also { it.start() }
        // The button is disabled right after the timer starts, so no second send request can be
        // made until onFinish enables it.
        mGetSmsCodeBtn.isEnabled = false
    }

    /**
     * Validates both fields, then registers with them and the device MAC address from
     * getMacAddress; on success the profile is passed to loginService as a new registration.
     */
    private fun normalRegister() {
        val username = mUsernameEdit.text.toString().trim()
        val password = mPasswordEdit.text.toString().trim()
        // The checks run in a fixed order: empty username, short username, empty password, short
        // password. The first failure shows its toast and stops. Lengths are measured after trim,
        // so "  abc12 " counts as 5 and fails.
        if (TextUtils.isEmpty(username)) {
            toast("请输入用户名！")
            return
        }
        if (username.length < 6) {
            toast("用户名不得小于6位!")
            return
        }
        if (TextUtils.isEmpty(password)) {
            toast("请输入密码！")
            return
        }
        if (password.length < 6) {
            toast("密码不得小于6位!")
            return
        }
        // The spinner starts only after validation passes, so a rejected form never enters the
        // loading state.
        mRegisterBtn.showLoading()
        httpApi.normalRegister(
            username,
            password,
            getMacAddress(requireContext())
        )
            .superviseCall()
            .enqueue(object : Callback<ApiResponse<UserProfile>> {
                override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
                    tr.printStackTrace()
                    if (call.isCanceled) {
                        return
                    }
                    mRegisterBtn.hideLoading()
                    val result = ApiResult.Error(
                        if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        }
                    )
                    // Transport failures get a toast only; the form keeps its contents so the user
                    // can retry.
                    requireContext().toast(result.error)
                }

                override fun onResponse(
                    call: Call<ApiResponse<UserProfile>>,
                    resp: Response<ApiResponse<UserProfile>>
                ) {
                    if (call.isCanceled) {
                        return
                    }
                    mRegisterBtn.hideLoading()
                    if (!resp.isSuccessful) {
                        val result = ApiResult.Error("服务器不稳定，请稍后重试")
                        requireContext().toast(result.error)
                        return
                    }
                    val body = resp.body()
                    if (body == null) {
                        val result = ApiResult.Error("网络连接失败，请稍后重试")
                        requireContext().toast(result.error)
                        return
                    }
                    // A nonzero server code shows body.message, so the wording of username or
                    // password rejections comes from the server.
                    if (body.code != 0) {
                        val result = ApiResult.Error(body.message, body.code)
                        requireContext().toast(result.error)
                        return
                    }
                    // Null data maps to Nil, which neither when branch matches; after code 0 with
                    // no profile, the button just stops loading and nothing else happens.
                    val result = if (body.data == null) {
                        ApiResult.Nil()
                    } else {
                        ApiResult.Success(body.data)
                    }
                    when (result) {
                        is ApiResult.Error -> {
                            requireContext().toast(result.error)
                        }
                        is ApiResult.Success -> {
                            val profile = result.data
                            // The record pairs the returned profile with the trimmed password that
                            // was sent.
                            val record = AccountRecord(
                                profile,
                                password
                            )
                            // onLoginSuccess gets a third argument, true, only in this path, and
                            // newRegister runs after it.
                            loginService.onLoginSuccess(profile, record, true)
                            loginService.newRegister()

                            // Runs only after a successful username registration.
                            reportExternalStoragePermDenied()
                        }
                    }
                }
            })
    }

    /**
     * Mobile mode registers through the mobileLogin endpoint with the number, the SMS code and the
     * MAC address; the callbacks follow the same failure order as normalRegister.
     */
    private fun mobileRegister() {
        val mobile = mMobileEdit.text.toString().trim()
        val smsCode = mSmsCodeEdit.text.toString().trim()
        // The number is checked before the code, so with both fields wrong only the number's
        // validation runs and returns.
        if (!validateMobileNum(requireContext(), mobile)) {
            return
        }
        if (!validateSMSCode(requireContext(), smsCode)) {
            return
        }
        mRegisterBtn.showLoading()
        httpApi.mobileLogin(mobile, smsCode, getMacAddress(requireContext()))
            .superviseCall()
            .enqueue(object : Callback<ApiResponse<UserProfile>> {
                override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
                    tr.printStackTrace()
                    if (call.isCanceled) {
                        return
                    }
                    mRegisterBtn.hideLoading()
                    val result = ApiResult.Error(
                        if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        }
                    )
                    requireContext().toast(result.error)
                }

                override fun onResponse(
                    call: Call<ApiResponse<UserProfile>>,
                    resp: Response<ApiResponse<UserProfile>>
                ) {
                    if (call.isCanceled) {
                        return
                    }
                    mRegisterBtn.hideLoading()
                    if (!resp.isSuccessful) {
                        val result = ApiResult.Error("服务器不稳定，请稍后重试")
                        requireContext().toast(result.error)
                        return
                    }
                    val body = resp.body()
                    if (body == null) {
                        val result = ApiResult.Error("网络连接失败，请稍后重试")
                        requireContext().toast(result.error)
                        return
                    }
                    if (body.code != 0) {
                        val result = ApiResult.Error(body.message, body.code)
                        requireContext().toast(result.error)
                        return
                    }
                    val result = if (body.data == null) {
                        ApiResult.Nil()
                    } else {
                        ApiResult.Success(body.data)
                    }
                    when (result) {
                        is ApiResult.Error -> {
                            requireContext().toast(result.error)
                        }
                        is ApiResult.Success -> {
                            val profile = result.data
                            // The SMS code fills the slot that the password fills in the username
                            // path's record.
                            val record = AccountRecord(
                                profile,
                                smsCode
                            )
                            // Unlike the username path, onLoginSuccess is called with two
                            // arguments and reportExternalStoragePermDenied is not called.
                            loginService.onLoginSuccess(profile, record)
                            loginService.newRegister()
                        }
                    }
                }
            })
    }

    /**
     * Builds "xk" followed by ten digits. Each digit is Math.random() in [0,1), multiplied by 10
     * and truncated to 0..9, so the result is always 12 characters, for example xk5029173846.
     */
    private fun generateRandomUsername(): String {
        val builder = StringBuilder()
        builder.append("xk")
        for (i in 0..9) {
            val value = (Math.random() * 10).toInt()
            builder.append(value)
        }
        return builder.toString()
    }

    private fun generateRandomPwd(): String {
        // six random digits from a cryptographically strong source
        val random = SecureRandom()
        val builder = StringBuilder()
        // Each digit is from 0 to 9 and is appended as text, so leading zeros stay and the length
        // is always 6, for example 047193.
        for (i in 0 until 6) {
            builder.append(random.nextInt(10))
        }
        return builder.toString()
    }

    companion object {
        private const val TAG = "RegisterFragment"
        /**
         * Takes no arguments; the fragment reads no bundle, and its state comes from view binding
         * and the random fill in onActivityCreated.
         */
        fun newInstance() = RegisterFragment()
    }
}
