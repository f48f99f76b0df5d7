/*
 * Ends the reminder chain: a real-name-authenticated user younger than 18 gets the minor reminder
 * with their age, so age 17 triggers it and 18 does not; ignore is unused.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindActivity
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindCase

internal class MinorRemindHandling : RemindHandling {

  override fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean) {
    val authAge = profile.age
    if (profile.isRealnameAuth && authAge < 18) {
      FCMRemindActivity.starter(context, FCMRemindCase.MINOR, age = authAge)
    }
  }

}
