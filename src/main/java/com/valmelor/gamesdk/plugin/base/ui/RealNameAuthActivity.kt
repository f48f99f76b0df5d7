/*
 * Collects a real name and an 18-character ID number and posts them with the scene taken from the
 * intent. On a successful reply it stores the returned profile in PluginCache and closes. The
 * closeable flag decides both whether a close icon is drawn and whether back works. The callbacks
 * run on the main thread through the executor set in createHttpService, so they update the button
 * and toast directly.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.plugin.base.Colors
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.baseHttpApi
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.dp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Name and ID-number form posted to the server; on success the cached profile is the
 * authenticated one and the screen closes. A screen that is not closeable has no way out.
 */
class RealNameAuthActivity : BaseActivity() {

    /**
     * Read once from the intent in onCreate; defaults to true when the extra is absent.
     */
    private var mCloseable = true
    private lateinit var mNameEdit: EditText
    private lateinit var mIdEdit: EditText
    private lateinit var mSubmitBtn: LoadingButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCloseable = intent.getBooleanExtra(KEY_CLOSEABLE, true)
        // Written on every onCreate, so a recreated screen refreshes the remind time too.
        Prefs.putLong("LAST_REMIND_REALNAME_AUTH_TIME", System.currentTimeMillis())
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(24.dp, 16.dp, 24.dp, 24.dp)
            addView(TextView(context).apply {
                setText(R.string.title_realname_auth)
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
            })
            mNameEdit = EditText(context).apply { setHint(R.string.hint_realname) }
            addView(mNameEdit)
            mIdEdit = EditText(context).apply {
                setHint(R.string.hint_id)
                // Limits typed characters to those listed in the digits_id string; the length is
                // checked only on submit.
                keyListener = DigitsKeyListener.getInstance(getString(R.string.digits_id))
            }
            addView(mIdEdit)
            addView(TextView(context).apply {
                setText(R.string.plugin_authentication_explain)
                setTextColor(Color.GRAY)
                setPadding(0, 8.dp, 0, 16.dp)
            })
            mSubmitBtn = LoadingButton(context).apply {
                text = "提交"
                setBackgroundColor(Colors.PRIMARY)
                setOnClickListener { submit() }
            }
            addView(mSubmitBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp))
        }
        // A FrameLayout lets the close icon sit over the form's top end corner.
        setContentView(FrameLayout(this).apply {
            addView(form)
            // With no icon and back ignored, a screen that is not closeable finishes only after a
            // successful submit.
            if (mCloseable) {
                addView(ImageView(context).apply {
                    id = R.id.abc_close
                    setImageResource(R.drawable.ic_close_dark)
                    setOnClickListener { finish() }
                }, FrameLayout.LayoutParams(40.dp, 40.dp, Gravity.END))
            }
        })
    }

    override fun onBackPressed() {
        // Back is swallowed when the screen is not closeable.
        if (mCloseable) super.onBackPressed()
    }

    private fun submit() {
        // Both fields are trimmed, so surrounding spaces count neither as a name nor toward the 18
        // characters.
        val name = mNameEdit.text.toString().trim()
        val idNumber = mIdEdit.text.toString().trim()
        if (name.isEmpty()) {
            toast("请输入真实姓名")
            return
        }
        // Only the length is checked here; for example, 17 or 19 characters are refused before any
        // request is made.
        if (idNumber.length != 18) {
            toast("请输入18位身份证号")
            return
        }
        // Shown before enqueueing and hidden again in both callbacks.
        mSubmitBtn.showLoading()
        baseHttpApi.realnameAuth(name, idNumber, intent.getIntExtra(KEY_SCENE, 0))
            .enqueue(object : Callback<ApiResponse<UserProfile>> {
                override fun onResponse(call: Call<ApiResponse<UserProfile>>, resp: Response<ApiResponse<UserProfile>>) {
                    mSubmitBtn.hideLoading()
                    // body() is null for a non-2xx HTTP status, which lands in the same error
                    // branch as a nonzero code or missing data.
                    val body = resp.body()
                    val profile = body?.data
                    if (body == null || body.code != 0 || profile == null) {
                        // Shows the server's message when there is a body, and the fixed fallback
                        // when there is none.
                        toast(body?.message ?: "服务器不稳定，请稍后重试")
                        return
                    }
                    // Replaces the profile that getUserRealnameAuthState and TrialService read, so
                    // later checks see the authenticated state.
                    PluginCache.putUserProfile(profile)
                    toast("实名认证成功")
                    finish()
                }

                override fun onFailure(call: Call<ApiResponse<UserProfile>>, tr: Throwable) {
                    mSubmitBtn.hideLoading()
                    // On a transport failure the form keeps its input, so the user can submit
                    // again.
                    toast("网络连接失败，请稍后重试")
                }
            })
    }

    companion object {
        private const val KEY_SCENE = "SCENE"
        private const val KEY_CLOSEABLE = "CLOSEABLE"

        /**
         * scene is sent unchanged with the request; closeable false hides the close icon and
         * blocks back.
         */
        fun starter(context: Context, scene: Int, closeable: Boolean) {
            val intent = Intent(context, RealNameAuthActivity::class.java)
                .putExtra(KEY_SCENE, scene)
                .putExtra(KEY_CLOSEABLE, closeable)
            // A context that is not an activity needs the new-task flag.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
