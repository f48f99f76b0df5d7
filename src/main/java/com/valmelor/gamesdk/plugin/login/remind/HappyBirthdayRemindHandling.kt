/*
 * Opens the birthday greeting when the profile says today is the birthday and BIRTH_SHOWED is not
 * yet set, then tells the next handler whether it did.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.UserProfile

internal class HappyBirthdayRemindHandling(private val next: RemindHandling) : RemindHandling {

  override fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean) {
    val remind =
        if (profile.isBirthdayToday && !Prefs.getBoolean("BIRTH_SHOWED", false)) {
          HappyBirthdayActivity.starter(context)
          true
        } else {
          false
        }
    next.handlingRemind(context, profile, remind)
  }

}
