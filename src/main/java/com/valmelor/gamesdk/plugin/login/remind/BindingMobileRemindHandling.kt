/*
 * Prompts a user whose mobile is null or empty to bind one, unless the previous handler reported a
 * reminder, and at most once per calendar day.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.text.format.DateUtils
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.UserProfile

internal class BindingMobileRemindHandling(private val next: RemindHandling) : RemindHandling {

  override fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean) {
    val remind =
        if (!ignore && (profile.mobile.isNullOrEmpty())) {
          !DateUtils.isToday(Prefs.getLong("LAST_REMIND_BINDING_MOBILE_TIME"))
        } else {
          false
        }
    if (remind) {
      RemindingActivity.starter(context, RemindEvent.BINDING_MOBILE)
    }
    // Passes on its own decision, not the incoming flag, so a bind prompt shown here makes the
    // next handler skip its reminder.
    next.handlingRemind(context, profile, remind)
  }
}
