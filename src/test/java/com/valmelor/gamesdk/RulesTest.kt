/*
 * Robolectric tests of rules that need no screen. They check how an ApiResponse maps to an
 * ApiResult and which ApiResult callbacks fire, the mobile number and SMS code validators and
 * their toasts, and the order and uniqueness of saved accounts. Tests that touch toasts or the
 * repository first call startGame, so the SDK is initialised before they run.
 */
package com.valmelor.gamesdk

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.data.AccountRepository
import com.valmelor.gamesdk.plugin.base.validateMobileNum
import com.valmelor.gamesdk.plugin.base.validateSMSCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun responsesMapToErrorNilOrTransformedSuccess() {
        // A non-zero code maps to Error, carrying the message and code. A zero code with null data
        // maps to Nil, and a zero code with data runs the transform, so "abc" gives 3.
        val error = ApiResponse(1503, "封禁", "x").toResult { it.length }
        assertTrue(error is ApiResult.Error && error.error == "封禁" && error.code == 1503)
        assertTrue(ApiResponse<String>(0, "ok", null).toResult { it.length } is ApiResult.Nil)
        assertEquals(3, (ApiResponse(0, "ok", "abc").toResult { it.length } as ApiResult.Success).data)
        assertEquals("abc", (ApiResult.of(ApiResponse(0, "ok", "abc")) as ApiResult.Success).data)

        val game = startGame()
        var seen: String? = null
        // onSuccess runs only for Success and onFailure toasts only for Error. So this chain
        // leaves no toast, and the Error chain below leaves seen unchanged.
        ApiResult.Success("data").onSuccess { seen = it }.onFailure(game)
        assertEquals("data", seen)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        ApiResult.Error("服务器不稳定").onSuccess { seen = "error" }.onFailure(game)
        assertEquals("data", seen)
        assertEquals("服务器不稳定", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun validatorsRefuseEmptyAndMalformedInput() {
        val game = startGame()
        assertFalse(validateMobileNum(game, ""))
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // Ten digits, twelve digits, a leading 2 and a letter are all refused. Each gives the
        // malformed-number toast, and only the last toast is asserted.
        listOf("1380000000", "138000000001", "23800000000", "1380000000a").forEach { assertFalse(it, validateMobileNum(game, it)) }
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(validateMobileNum(game, "13800000000"))

        assertFalse(validateSMSCode(game, ""))
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        // Three digits, seven digits and a letter are refused, while four and six digits pass
        // below.
        listOf("123", "1234567", "12a4").forEach { assertFalse(it, validateSMSCode(game, it)) }
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast())
        assertTrue(validateSMSCode(game, "1234") && validateSMSCode(game, "123456"))
    }

    @Test
    fun accountsAreNewestFirstAndOnePerUsername() {
        startGame()
        val repository = AccountRepository.getInstance()
        repository.saveAccountRecord(AccountRecord("first1", "a", null, "game"))
        repository.saveAccountRecord(AccountRecord("second", "b", null, "game"))
        // Saving first1 again replaces its earlier record and moves it to the front, so the list
        // stays newest first with one entry per username.
        repository.saveAccountRecord(AccountRecord("first1", "c", null, "game"))
        assertEquals(listOf("first1" to "c", "second" to "b"), repository.accountRecords.map { it.username to it.pwd })
    }
}
