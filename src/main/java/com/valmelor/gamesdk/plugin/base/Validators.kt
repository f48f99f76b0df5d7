package com.valmelor.gamesdk.plugin.base

import android.content.Context
import com.valmelor.gamesdk.plugin.base.ktx.toast

/**
 * matches() needs the whole string: 11 digits in all, the first one 1.
 */
private val MOBILE = Regex("1\\d{10}")
/**
 * Four to six digits only. Letters or spaces fail.
 */
private val SMS_CODE = Regex("\\d{4,6}")

/** Toasts why and returns false unless the mobile is 11 digits starting with 1. */
fun validateMobileNum(context: Context, mobile: String): Boolean = when {
    // Empty input gets its own prompt before the format check.
    mobile.isEmpty() -> false.also { context.toast("请输入手机号") }
    !MOBILE.matches(mobile) -> false.also { context.toast("请输入正确的手机号") }
    else -> true
}

/** Toasts why and returns false unless the code is 4 to 6 digits. */
fun validateSMSCode(context: Context, code: String): Boolean = when {
    code.isEmpty() -> false.also { context.toast("请输入验证码") }
    !SMS_CODE.matches(code) -> false.also { context.toast("请输入正确的验证码") }
    else -> true
}
