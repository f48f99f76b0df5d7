/*
 * The actions a login host exposes: navigation to login, register, help and password recovery,
 * plus SMS login, trial login and success callbacks. It extends LoadIndicatorView, so the
 * implementer also handles the loading indicator.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorView

interface LoginService : LoadIndicatorView {
    fun startLogin()

    fun startRegister()

    fun newRegister()

    fun startLoginHelp()

    fun startForgetPassword()

    /**
     * With the defaults, SMS login opens with no number prefilled and does not request a code
     * right away.
     */
    fun smsLogin(mobile: String? = null, getSmsCodeNow: Boolean = false)

    fun onLoginSuccess(
        userProfile: UserProfile, accountRecord: AccountRecord? = null, createScreenshot: Boolean = false
    )

    fun onAutoLoginSuccess(userProfile: UserProfile)

    fun trial()
}
