/*
 * Runs the login reminders. A user who is not real-name-authenticated and has a playDuration of
 * 3600 or more gets only the duration-limit reminder. Otherwise the handlers are built back to
 * front, so they run in this order: root real-name gate, birthday, bind mobile, real-name, notice,
 * minor.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindActivity
import com.valmelor.gamesdk.plugin.base.ui.FCMRemindCase

/**
 * 实现处理账号所有提醒或未认领的奖励。
 *
 */
fun handlingLoggedInRemind(context: Context, profile: UserProfile) {
  if (!profile.isRealnameAuth && profile.playDuration >= 3600) {
    FCMRemindActivity.starter(context, FCMRemindCase.VISITOR_OVER_DURATION_LIMIT)
    // Returning here skips every other reminder.
    return
  }
  // 链式调用
  val minorRemind = MinorRemindHandling()
  val noticeRemind = NoticeRemindHandling(minorRemind)
  val realnameAuthRemind = RealnameAuthRemindHandling(noticeRemind)
  val bindingMobileRemind = BindingMobileRemindHandling(realnameAuthRemind)
  val happyBirthdayRemind = HappyBirthdayRemindHandling(bindingMobileRemind)
  val rootRealnameAuthRemind = RealnameAuthRemindHandling(happyBirthdayRemind, true)
  rootRealnameAuthRemind.handlingRemind(context, profile, false)
}
