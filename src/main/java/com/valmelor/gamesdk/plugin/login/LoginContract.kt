/*
 * Declares the calls between the login screen and its presenter: the view shows and hides the load
 * indicator and receives trial success, and the presenter runs trial, registration and record
 * saving and can cancel its pending call.
 */
package com.valmelor.gamesdk.plugin.login

import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.LoginRecord
import com.valmelor.gamesdk.plugin.base.ui.BasePresenter
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorView

interface LoginContract {

    interface View : LoadIndicatorView {

        fun onTrialLoginSuccess(userProfile: UserProfile, accountRecord: AccountRecord)

    }

    interface Presenter : BasePresenter {

        fun cancelCall()

        fun trial()

        fun newRegister()

        /**
         * The account record is null for auto-login, where only the login record is saved.
         */
        fun saveAccountAndLoginRecord(
                accountRecord: AccountRecord?,
                loginRecord: LoginRecord)

    }
}
