/*
 * When the profile has a non-empty notice link, opens RemindingActivity for NOTICE with the link
 * under the LINK key, regardless of ignore, then passes ignore on unchanged.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.os.Bundle
import com.valmelor.gamesdk.plugin.base.UserProfile

internal class NoticeRemindHandling(private val next: RemindHandling) : RemindHandling {

  override fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean) {
    if (!profile.noticeLink.isNullOrEmpty()) {
      val link = Bundle().apply {
        putString("LINK", profile.noticeLink)
      }
      RemindingActivity.starter(context, RemindEvent.NOTICE, link)
    }
    next.handlingRemind(context, profile, ignore)
  }

}
