/*
 * Login screen that collects a username and password, prefills them from stored account records,
 * offers a popup of those records, and submits the credentials through httpApi.login.
 * onViewCreated binds the views and hands secondary actions to loginService. onActivityCreated
 * loads records on an IO thread and applies them on the UI thread. showAccountRecords reorders the
 * shared mAccountRecords list before listing it. startLogin validates the input, shows a loading
 * state, enqueues the call and maps the response to an ApiResult; on success it passes the profile
 * and a new AccountRecord to loginService.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import com.valmelor.gamesdk.internal.AsyncExecutor
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.requireContext
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.getDp
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 登录页面
 */

class LoginFragment : BaseLoginFragment() {

    /**
     * Container of the username field, used only as the anchor for the records popup.
     */
    private lateinit var mUsernameInput: View
    internal lateinit var mUsernameEdit: EditText
    internal lateinit var mPasswordEdit: EditText
    private lateinit var mLoginBtn: LoadingButton
    /**
     * Shared between the loader, the popup and its click handler. Its current order is what the
     * popup displays, so a clicked position indexes straight into it.
     */
    internal val mAccountRecords: MutableList<AccountRecord> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mUsernameInput = view.findViewById(R.id.username_input)
        mUsernameEdit = view.findViewById(R.id.edit_username)
        mPasswordEdit = view.findViewById(R.id.edit_password)
        mLoginBtn = view.findViewById(R.id.login)
        // 帮助
        view.findViewById<View>(R.id.login_help).setOnClickListener { loginService.startLoginHelp() }
        // 忘记密码
        view.findViewById<View>(R.id.forget_password).setOnClickListener { loginService.startForgetPassword() }
        // 短信验证码登录
        view.findViewById<View>(R.id.sms_login).setOnClickListener { loginService.smsLogin() }
        // 快速注册
        view.findViewById<View>(R.id.quick_register).setOnClickListener { loginService.startRegister() }
        // 游客登录
        view.findViewById<View>(R.id.trial).setOnClickListener { loginService.trial() }
        // 历史登录记录
        view.findViewById<View>(R.id.account_records).setOnClickListener { showAccountRecords() }

        // The label is set in code rather than in the layout, and the click always goes through
        // startLogin's validation.
        mLoginBtn.setText("立即登录")
        mLoginBtn.setOnClickListener { startLogin() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Records load only while the list is empty, so a second onActivityCreated on the same
        // instance does not append them twice.
        if (mAccountRecords.isEmpty()) {
            AsyncExecutor.runOnIoThread {
                val accountRecords = AccountRepository.getInstance().accountRecords
                AsyncExecutor.runOnUiThread {
                    // The list is filled on the UI thread, the same thread that reads and reorders
                    // it in showAccountRecords.
                    mAccountRecords.addAll(accountRecords)
                    // 默认填充第一条登录记录
                    if (mAccountRecords.isNotEmpty()) {
                        // The first record fills both fields; if the repository returns none, the
                        // fields are left as they are.
                        val accountRecord = mAccountRecords[0]
                        mUsernameEdit.setText(accountRecord.username)
                        mPasswordEdit.setText(accountRecord.pwd)
                    }
                }
            }
        }
    }

    /**
     * 显示历史登录记录
     */
    private fun showAccountRecords() {
        if (mAccountRecords.isEmpty()) {
            return
        }
        // Fewer than 5 records let the popup wrap its content; 5 or more cap it at 300dp so the
        // list scrolls. For example, 4 records wrap and 7 records use 300dp.
        val height = if (mAccountRecords.size < 5) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            getDp(300)
        }
        val popup = PopupWindow(getDp(268), height)
        val popupContent = requireActivity().layoutInflater.inflate(R.layout.popup_account_records, null)
        val listView = popupContent.findViewById<ListView>(R.id.list_view)
        // 若输入的用户名存在登录记录中，将其提到最上面
        var inputUserIndex = -1
        val inputUsername = mUsernameEdit.text.toString().trim()
        // The loop does not break, so if several records share the typed username, the last match
        // is the one chosen.
        for ((i, accountRecord) in mAccountRecords.withIndex()) {
            if (accountRecord.username == inputUsername) {
                inputUserIndex = i
            }
        }
        val size = mAccountRecords.size
        if (inputUserIndex >= 0 && size > inputUserIndex) {
            // Moves the match to the front while keeping the others in order: [a, b, c] with "c"
            // typed becomes [c, a, b]. This change stays in mAccountRecords after the popup
            // closes.
            mAccountRecords.add(0, mAccountRecords.removeAt(inputUserIndex))
        }
        // The adapter is given the same list instance, so the position it reports matches
        // mAccountRecords.
        listView.adapter = AccountRecordsAdapter(mAccountRecords)
        listView.setOnItemClickListener { _, _, position, _ ->
            val accountRecord = mAccountRecords[position]
            mUsernameEdit.setText(accountRecord.username)
            mPasswordEdit.setText(accountRecord.pwd)
            popup.dismiss()
        }
        popup.contentView = popupContent
        popup.setBackgroundDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.bg_popup_account_records))
        popup.isOutsideTouchable = true
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
        popup.isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.elevation = getDp(3).toFloat()
        }
        // Shown below the username input, shifted 16dp horizontally; the vertical offset of 8 is
        // in raw pixels, not dp.
        popup.showAsDropDown(mUsernameInput, getDp(16), 8)
    }

    private fun startLogin() {
        val username = mUsernameEdit.text.toString().trim()
        // The password is trimmed, so leading and trailing spaces are neither sent nor stored in
        // the AccountRecord.
        val password = mPasswordEdit.text.toString().trim()
        if (username.isEmpty()) {
            toast("请输入用户名")
            return
        }
        if (password.isEmpty()) {
            toast("请输入密码")
            return
        }
        // The loading state is cleared in both callbacks unless the call was cancelled.
        mLoginBtn.showLoading()
        httpApi.login(username, password).superviseCall().enqueue(object : Callback<ApiResponse<UserProfile>> {
            override fun onResponse(
                call: Call<ApiResponse<UserProfile>>,
                response: Response<ApiResponse<UserProfile>>
            ) {
                // A cancelled call returns early, so the button keeps its loading state and
                // nothing is shown.
                if (call.isCanceled) {
                    return
                }
                mLoginBtn.hideLoading()
                // A non-2xx status becomes a server-instability error, and a missing body becomes
                // a connection error. Otherwise the body decides the result.
                val result = if (!response.isSuccessful) {
                    ApiResult.Error("服务器不稳定，请稍后重试")
                } else {
                    response.body()?.toResult { it } ?: ApiResult.Error("网络连接失败，请稍后重试")
                }
                when (result) {
                    is ApiResult.Error -> {
                        // Error code 1503 opens ForbiddenLoginAlertDialog with the server message;
                        // any other code is shown as a toast.
                        if (result.code != 1503) {
                            toast(result.error)
                        } else {
                            val dialog = ForbiddenLoginAlertDialog.newInstance(result.error)
                            dialog.show(requireActivity().supportFragmentManager)
                        }
                    }
                    is ApiResult.Success -> {
                        val userProfile = result.data
                        // The record pairs the returned profile with the trimmed password that was
                        // entered.
                        val accountRecord = AccountRecord(userProfile, password)
                        loginService.onLoginSuccess(userProfile, accountRecord)
                    }
                    is ApiResult.Nil -> {
                        // 无数据时不做处理
                    }
                }
            }

            // The stack trace is printed before the cancel check, so cancelled calls are logged as
            // well.
            override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                mLoginBtn.hideLoading()
                // A SocketTimeoutException gets a timeout message; any other throwable gets the
                // generic connection message.
                val result = ApiResult.Error(if (tr is SocketTimeoutException) {
                    "网络连接超时，请稍后重试"
                } else {
                    "网络连接失败，请稍后重试"
                })
                if (result.code != 1503) {
                    toast(result.error)
                } else {
                    val dialog = ForbiddenLoginAlertDialog.newInstance(result.error)
                    dialog.show(requireActivity().supportFragmentManager)
                }
            }
        })
    }

    companion object {
        private const val TAG = "LoginFragment"

        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
