/*
 * Gives login screens the LoginService their host activity implements, captured on attach; reading
 * it before then, or under another host, throws.
 */
package com.valmelor.gamesdk.plugin.login

import android.content.Context
import com.valmelor.gamesdk.plugin.base.ui.BaseFragment

open class BaseLoginFragment : BaseFragment() {

  private lateinit var mLoginService: LoginService

  protected val loginService: LoginService
    get() = mLoginService

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is LoginService) mLoginService = context
  }

}
