/*
 * Numeric codes for reminder kinds; valueOf maps 1 and 2 back to their constants and throws for
 * any other code.
 */
package com.valmelor.gamesdk.plugin.login.remind

enum class RemindEvent(val value: Int) {

  NOTICE(1), BINDING_MOBILE(2);

  companion object {

    @JvmStatic
    fun valueOf(value: Int): RemindEvent {
      return when (value) {
        1 -> NOTICE
        2 -> BINDING_MOBILE
        else -> throw IllegalStateException("Not support.")
      }
    }
  }
}
