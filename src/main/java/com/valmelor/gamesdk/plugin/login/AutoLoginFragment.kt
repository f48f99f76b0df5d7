/*
 * Shows a waiting screen for a returning user and, after a 2-second delay, sends an auto-login
 * request with the stored uid, session id and the device IMEI. The delay is a Runnable posted on a
 * Handler. onPause withdraws it, onResume posts it again only if it had not yet run, and the
 * switch-account button cancels it and hands control to the login service. The reply is sorted
 * into an ApiResult: success goes to loginService.onAutoLoginSuccess, and errors show a toast or
 * the forbidden-login dialog, then fall back to startLogin. loginService is the host activity as a
 * LoginService, so the fragment needs such a host.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.animation.LinearOutSlowInInterpolator
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.login.internal.httpApi
import com.valmelor.gamesdk.util.getImei
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AutoLoginFragment : BaseLoginFragment() {

  companion object {

    private const val TAG = "AutoLoginFragment"

    private const val KEY_UID = "uid"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_USERNAME = "username"

    /**
     * All three values are required, because onCreate asserts each one is non-null.
     */
    fun newInstance(uid: String, sessionId: String, username: String) = AutoLoginFragment().apply {
      arguments = Bundle().apply {
        putString(KEY_UID, uid)
        putString(KEY_SESSION_ID, sessionId)
        putString(KEY_USERNAME, username)
      }
    }

  }

  /**
   * Built with no Looper, so it binds to the looper of the thread that constructs the fragment,
   * and mDelayLogin runs there.
   */
  private val mHandler = Handler()

  private lateinit var mUid: String

  private lateinit var mSessionId: String

  private lateinit var mUsername: String

  /**
   * Set on a pause that withdrew the pending login, so that onResume knows it has to be scheduled
   * again.
   */
  private var mCallPaused: Boolean = false

  /** Set once the delayed login has run; a later pause has no pending login to withdraw. */
  private var mLoginStarted: Boolean = false

  /**
   * Marks the login as started before sending it, so a pause after this point no longer reposts
   * it.
   */
  private val mDelayLogin = Runnable {
    mLoginStarted = true
    autoLogin()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      // A missing key throws here. If arguments are null, the lateinit fields stay unset and the
      // first later read throws.
      mUid = it.getString(KEY_UID)!!
      mSessionId = it.getString(KEY_SESSION_ID)!!
      mUsername = it.getString(KEY_USERNAME)!!
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_auto_login, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<TextView>(R.id.username).text = mUsername
    val loginRotate = view.findViewById<View>(R.id.login_rotate)
    // Pivots at 0.5 of the view's own width and height, so the view spins about its centre.
    val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
      repeatCount = Animation.INFINITE
      duration = 1500L
      interpolator = LinearOutSlowInInterpolator()
    }
    loginRotate.animation = rotate
    rotate.start()
    view.findViewById<View>(R.id.switch_account).setOnClickListener {
      // Removes only a login not yet sent; once the request is out, its reply is still handled.
      mHandler.removeCallbacks(mDelayLogin)
      loginService.startLogin()
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // First scheduling. Within these 2000 ms, the switch-account button or a pause can still
    // withdraw it.
    mHandler.postDelayed(mDelayLogin, 2_000L)
  }

  override fun onResume() {
    super.onResume()
    // For example, a pause at 1 s withdraws the login and sets the flag; on resume the full 2 s
    // delay starts again.
    if (mCallPaused) {
      mHandler.postDelayed(mDelayLogin, 2_000L)
      mCallPaused = false
    }
  }

  override fun onPause() {
    super.onPause()
    mHandler.removeCallbacks(mDelayLogin)
    // Once the login has run, this stays false, so a resume does not send a second request.
    mCallPaused = !mLoginStarted
  }

  private fun autoLogin() {
    val call = superviseCall(httpApi.autoLogin(mUid, mSessionId, getImei(PluginHostCompat.context)))
    call.enqueue(object : Callback<ApiResponse<UserProfile>> {

      override fun onResponse(call: Call<ApiResponse<UserProfile>>, resp: Response<ApiResponse<UserProfile>>) {
        // A cancelled call does no UI work.
        if (call.isCanceled) return
        // A non-2xx status, an empty body, a non-zero code (carrying the server's message and
        // code) and missing data each map to a separate result, checked in that order.
        val result = if (!resp.isSuccessful) ApiResult.Error("服务器不稳定，请稍后重试") else {
          val body = resp.body()
          when {
            body == null -> ApiResult.Error("网络连接失败，请稍后重试")
            body.code != 0 -> ApiResult.Error(body.message, body.code)
            body.data == null -> ApiResult.Nil()
            else -> ApiResult.Success(body.data)
          }
        }
        when (result) {
          is ApiResult.Success -> {
            // Delivered even while paused: a pause withdraws only a login not yet sent.
            loginService.onAutoLoginSuccess(result.data)
          }
          is ApiResult.Error -> {
            // True means this branch has already started the login screen itself; false leaves
            // that to the check below. Either way, startLogin runs once.
            val consumed = when {
              result.error == "未登录" -> {
                toast("登录已失效，请重新登录")
                false
              }
              // 1503: login is forbidden, show the reason to the user
              result.code == 1503 -> {
                // The login screen is started first, then the dialog is shown on the activity's
                // fragment manager rather than this fragment's.
                loginService.startLogin()
                true.also {
                  ForbiddenLoginAlertDialog.newInstance(result.error)
                      .show(requireActivity().supportFragmentManager)
                }
              }
              else -> {
                toast(result.error)
                false
              }
            }
            if (!consumed) loginService.startLogin()
          }
        }
      }

      override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
        // The stack trace is printed before the cancel check, so even cancelled failures are
        // logged.
        tr.printStackTrace()
        if (call.isCanceled) return
        // The message is picked by exception type: a socket timeout gets its own text, and any
        // other failure shares the generic network text.
        val result = ApiResult.Error(
            if (tr is SocketTimeoutException) {
              "网络连接超时，请稍后重试"
            } else {
              "网络连接失败，请稍后重试"
            }
        )
        // Same error handling as in onResponse, applied to the transport failure.
        val consumed = when {
          result.error == "未登录" -> {
            toast("登录已失效，请重新登录")
            false
          }
          // 1503: login is forbidden, show the reason to the user
          result.code == 1503 -> {
            loginService.startLogin()
            true.also {
              ForbiddenLoginAlertDialog.newInstance(result.error)
                  .show(requireActivity().supportFragmentManager)
            }
          }
          else -> {
            toast(result.error)
            false
          }
        }
        if (!consumed) loginService.startLogin()
      }

    })
  }

}
