/*
 * Runs the SDK's login screen from the first screen shown to handing the logged-in user to the
 * host app. On a fresh start it either loads stored accounts off the main thread to choose
 * register, auto-login or login, or shows login directly. Fragments in the main container call
 * back through the LoginService methods, and the presenter reports results through the View
 * methods. On success the user profile is cached and a card slides upward. Only if that animation
 * ends without being cancelled is the host notified and the activity finished.
 */
package com.valmelor.gamesdk.plugin.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import com.valmelor.gamesdk.UserToken
import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.sdkVersionCode
import com.valmelor.gamesdk.internal.AsyncExecutor
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.animation.LinearOutSlowInInterpolator
import com.valmelor.gamesdk.plugin.base.cardview.CardView
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.plugin.base.ktx.replaceFragment
import com.valmelor.gamesdk.plugin.base.service.HeartbeatService
import com.valmelor.gamesdk.plugin.base.service.TrialService
import com.valmelor.gamesdk.plugin.base.ui.BaseActivity
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorDialog
import com.valmelor.gamesdk.plugin.base.widget.KeyBoard
import com.valmelor.gamesdk.plugin.floater.FloaterConfigCached
import com.valmelor.gamesdk.plugin.floater.FloaterImpl
import com.valmelor.gamesdk.plugin.login.remind.handlingLoggedInRemind
import com.valmelor.gamesdk.util.getDp

class LoginActivity : BaseActivity(), LoginService,
        LoginContract.View, LoadIndicatorDialog.OnCancelListener {

    /**
     * Created in onCreate before any screen is chosen, because fragments and lifecycle callbacks
     * call into it.
     */
    private lateinit var mPresenter: LoginContract.Presenter
    private lateinit var mRoot: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        mRoot = findViewById(R.id.login_view_root)
        mMainContainer = findViewById(R.id.main_container)
        mLoginSuccessContainer = findViewById(R.id.login_success_container)
        mLoginSuccessContainer.setCardBackgroundColor(Color.WHITE)

        mLoginAccount = findViewById(R.id.login_account)
        mPresenter = LoginPresenter(this)

        // After recreation the fragment manager restores the visible fragment itself, so choosing
        // a screen again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing preference counts as enabled, so auto-login is the default.
            if (Prefs.getBoolean("AUTO_LOGIN_ENABLED", true)) {
                startAutoLogin()
            } else {
                showLogin()
            }
        }

        // Runs on every creation, including recreation, unlike the screen choice above.
        FloaterConfigCached.loadConfig()

        listenKeyboardStateChanged()
    }

    override fun onResume() {
        super.onResume()

        // Animator pause and resume need API 19, so on older devices the animation keeps running
        // while paused and may reach the host callback in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLoginSuccessAnimator?.let { animator ->
                if (animator.isPaused) {
                    animator.resume()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Asks the presenter to cancel any pending request so that no result arrives while the
        // activity is not in the foreground.
        mPresenter.cancelCall()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLoginSuccessAnimator?.let { animator ->
                if (animator.isRunning) {
                    animator.pause()
                }
            }
        }

        dismissLoadIndicator()
    }

    override fun onDestroy() {
        // Null in landscape, where no keyboard listener is bound.
        mKeyBoard?.unbind()
        super.onDestroy()
    }

    override fun onBackPressed() {
        handleBackPressed()
    }

    override fun startRegister() {
        showRegister()
    }

    override fun startLogin() {
        showLogin()
    }

    override fun startLoginHelp() {
        replaceFragment(CONTAINER_ID, LoginHelperFragment.newInstance(), true)
    }

    override fun smsLogin(mobile: String?, getSmsCodeNow: Boolean) {
        replaceFragment(CONTAINER_ID, PhoneLoginFragment.newInstance(mobile, getSmsCodeNow), true)
    }

    override fun trial() {
        mPresenter.trial()
    }

    override fun startForgetPassword() {
        replaceFragment(CONTAINER_ID, ForgetPwdFragment.newInstance(), true)
    }

    override fun newRegister() {
        mPresenter.newRegister()
    }

    override fun onTrialLoginSuccess(userProfile: UserProfile, accountRecord: AccountRecord) {
        onLoginSuccess(userProfile, accountRecord,true)
    }

    override fun onAutoLoginSuccess(userProfile: UserProfile) {
        onLoginSuccess(userProfile, null, false)
    }

    /**
     * Profile caching must happen before the animation starts, because callHostLoginSuccess reads
     * the profile back from PluginCache and reports a failed login if it is missing.
     */
    override fun onLoginSuccess(userProfile: UserProfile, accountRecord: AccountRecord?, createScreenshot: Boolean) {
        Log.d(TAG, "onLoginSuccess: $userProfile")

        PluginCache.putUserProfile(userProfile)
        val loginRecord = LoginRecord(userProfile)
        mPresenter.saveAccountAndLoginRecord(accountRecord, loginRecord)

        mMainContainer.visibility = View.GONE
        mLoginSuccessContainer.visibility = View.VISIBLE
        mLoginAccount.text = userProfile.username

        startLoginSuccessAnim()

        // Only the trial path passes true with a record, so auto-login, which passes null and
        // false, never takes a screenshot.
        if (createScreenshot && accountRecord != null) {
            createAccountScreenshot(this, accountRecord.username, accountRecord.pwd)
        }
    }

    override fun showLoadIndicator() {
        val loadIndicator = LoadIndicatorDialog.newInstance()
        loadIndicator.show(supportFragmentManager)
    }

    override fun dismissLoadIndicator() {
        val tag = "LoadIndicatorDialog"
        // Looks the dialog up by tag. When none is showing, nothing is removed, so repeated calls
        // are harmless. Allowing state loss keeps the removal from throwing if it runs after state
        // was saved.
        val dialog = supportFragmentManager.findFragmentByTag(tag)
        dialog?.let {
            supportFragmentManager.beginTransaction()
                    .remove(dialog)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Closing the indicator dialog aborts the request it was waiting on.
     */
    override fun onCancel(dialog: DialogInterface) {
        mPresenter.cancelCall()
    }

    private lateinit var mMainContainer: View
    private lateinit var mLoginSuccessContainer: CardView
    private lateinit var mLoginAccount: TextView

    private var mLoginSuccessAnimator: Animator? = null
    /**
     * onAnimationEnd also fires after a cancel, so this flag is the only way to tell a finished
     * slide from an interrupted one.
     */
    private var mLoginSuccessAnimatorCanceled = false

    private fun startLoginSuccessAnim() {
        // Moves the card 56dp upward over 1.5 seconds.
        val distance = (-56).getDp().toFloat()
        val animator: Animator = ObjectAnimator.ofFloat(mLoginSuccessContainer, "translationY", 0f, distance)
                .setDuration(1500)
        mLoginSuccessAnimator = animator
        animator.interpolator = LinearOutSlowInInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator) {
                // Cleared on each start so that a cancel from an earlier run does not block this
                // one.
                mLoginSuccessAnimatorCanceled = false
            }

            override fun onAnimationCancel(animation: Animator) {
                mLoginSuccessAnimatorCanceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // The card is hidden whether the animation finished or was cancelled. A cancelled
                // run never notifies the host and never finishes the activity.
                mLoginSuccessContainer.visibility = View.GONE
                if (!mLoginSuccessAnimatorCanceled) {
                    callHostLoginSuccess()
                }
            }
        })
        animator.start()
    }

    private fun callHostLoginSuccess() {
        val userProfile: UserProfile? = PluginCache.getUserProfileOrNull()
        if (userProfile == null) {
            PluginHostCompat.onLoginFailed()
            finish()
            return
        }
        // Order matters: the floater is set before the host hears of success, and the background
        // services start only after it. finish() comes last so the remind handler still gets a
        // live activity.
        val userToken = userProfile.newUserToken()
        PluginHostCompat.setFloaterImpl(FloaterImpl.getInstance())
        PluginHostCompat.onLoginSuccess(userToken)
        HeartbeatService.starter(PluginHostCompat.context)
        TrialService.starter(PluginHostCompat.context)
        handlingLoggedInRemind(this, userProfile)
        finish()
    }

    private fun showRegister(addToBackStack: Boolean = true) {
        replaceFragment(CONTAINER_ID, RegisterFragment.newInstance(), addToBackStack)
    }

    private fun showLogin() {
        replaceFragment(CONTAINER_ID, LoginFragment.newInstance(), true)
    }

    private fun showAutoLogin(loginRecord: LoginRecord) {
        replaceFragment(CONTAINER_ID, AutoLoginFragment.newInstance(
                loginRecord.uid, loginRecord.sessionId, loginRecord.username))
    }

    /**
     * The first login screen is added to the back stack, so one entry means only the starting
     * screen is left, and back then leaves. A register screen shown without a back-stack entry (no
     * saved accounts) goes back to login instead. With zero entries and any other fragment, back
     * does nothing.
     */
    private fun handleBackPressed() {
        val entryCount = supportFragmentManager.backStackEntryCount
        val currentFragment = supportFragmentManager.findFragmentById(CONTAINER_ID)
        if (entryCount == 0 && currentFragment is RegisterFragment) {
            showLogin()
        } else if (entryCount == 1) {
            // Leaving without a completed login tells the host it failed.
            if (!XKGameSdk.isLogged) {
                PluginHostCompat.onLoginFailed()
            }
            finish()
        } else if (entryCount > 1) {
            super.onBackPressed()
        }
    }

    private var mKeyBoard: KeyBoard? = null

    /**
     * Only portrait layouts are resized. Both listeners set the root height to the reported height
     * and request a new layout.
     */
    private fun listenKeyboardStateChanged() {
        val configuration = resources.configuration
        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            return
        }
        mKeyBoard = KeyBoard.bind(this, object : KeyBoard.KeyboardListener {
            override fun onHeightChanged(height: Int) {
                mRoot.layoutParams.height = height
                mRoot.requestLayout()
            }
        }, object : KeyBoard.KeyboardListener {
            override fun onHeightChanged(height: Int) {
                mRoot.layoutParams.height = height
                mRoot.requestLayout()
            }
        })
    }

    private fun UserProfile.newUserToken(): UserToken {
        // SDK version 103 and later also receive real-name status and age. Older versions get only
        // id, session and name.
        return if (sdkVersionCode >= 103) {
            UserToken(userId, sessionId, username, isRealnameAuth, age)
        } else {
            UserToken(userId, sessionId, username)
        }
    }

    private fun startAutoLogin() {
        // Load stored accounts off the main thread, then pick the first screen on the UI thread
        AsyncExecutor.runOnIoThread {
            val accountRecords = AccountRepository.getInstance().accountRecords
            val lastLoginRecord = AccountRepository.getInstance().lastLoginRecord
            AsyncExecutor.runOnUiThread {
                // With no saved accounts, register is shown without a back-stack entry, which
                // handleBackPressed turns into a return to login.
                if (accountRecords.isEmpty()) {
                    showRegister(false)
                    return@runOnUiThread
                }
                // A last login record is preferred over the plain login form. Saved accounts with
                // no last record fall back to the form.
                if (lastLoginRecord != null) {
                    showAutoLogin(lastLoginRecord)
                } else {
                    showLogin()
                }
            }
        }
    }

    companion object {

        private val TAG = LoginActivity::class.java.simpleName
        /**
         * The same view as mMainContainer, which is hidden once login succeeds.
         */
        private val CONTAINER_ID = R.id.main_container
    }
}
