/*
 * Contract for one reminder step; ignore carries the earlier steps' reminder flag and defaults to
 * false.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import com.valmelor.gamesdk.plugin.base.UserProfile

/**
 * 链式调用以实现多个事件的提醒逻辑处理。
 *
 */
interface RemindHandling {

  fun handlingRemind(context: Context, profile: UserProfile, ignore: Boolean = false)
}
