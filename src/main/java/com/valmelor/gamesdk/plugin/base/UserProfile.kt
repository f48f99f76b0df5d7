package com.valmelor.gamesdk.plugin.base

/**
 * The logged-in user as the server describes it; playDuration is in seconds.
 */
data class UserProfile(
    val userId: String = "",
    val sessionId: String = "",
    val username: String = "",
    var mobile: String? = null,
    val avatar: String? = null,
    val isRealnameAuth: Boolean = false,
    val age: Int = 0,
    val unread: Int = 0,
    val isNewRegister: Boolean = false,
    val noticeLink: String? = null,
    val playDuration: Long = 0,
    val isBirthdayToday: Boolean = false,
    val realnameAlertGrade: Int = 0,
    val vipLevel: Int = 0,
    val vipPercent: String = "",
    val vipMoney: String = ""
)
