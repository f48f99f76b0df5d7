/*
 * Prompts users whose real-name state is NONE to authenticate. The root instance acts as a gate at
 * the head of the chain, and the ordinary instance acts as a reminder further down.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.text.format.DateUtils
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.RealnameAuthState
import com.valmelor.gamesdk.plugin.base.getUserRealnameAuthState
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.ui.RealNameAuthActivity

internal class RealnameAuthRemindHandling(
    private val next: RemindHandling,
    private val root: Boolean = false
) : RemindHandling {

  override fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean) {
    val authGrade = profile.realnameAlertGrade
    // Root mode: grade 3 forces a non-closeable prompt and stops the chain, because next is not
    // called; any other case continues down the chain.
    if (root) {
      if (getUserRealnameAuthState() == RealnameAuthState.NONE && authGrade == 3) {
        startRealNameAuthActivity(context, false)
      } else {
        next.handlingRemind(context, profile, ignore)
      }
    } else {
      if (!ignore) {
        val state = getUserRealnameAuthState()
        if (state == RealnameAuthState.NONE) {
          // Grade 2 prompts on every pass; other grades prompt only if the last recorded reminder
          // time is not today, so a time from yesterday prompts again.
          if (authGrade == 2) {
            startRealNameAuthActivity(context)
          } else {
            if (!DateUtils.isToday(Prefs.getLong("LAST_REMIND_REALNAME_AUTH_TIME"))) {
              startRealNameAuthActivity(context)
            }
          }
        }
      }
      next.handlingRemind(context, profile, ignore)
    }
  }

  private fun startRealNameAuthActivity(context: Context, closeable: Boolean = true) {
    RealNameAuthActivity.starter(context, 2, closeable)
  }

}
