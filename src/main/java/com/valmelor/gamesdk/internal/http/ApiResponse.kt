package com.valmelor.gamesdk.internal.http

/**
 * The server's reply: `{"code": 0, "message": "…", "data": …}`; any code but 0 is an error.
 */
data class ApiResponse<T>(val code: Int, val message: String, val data: T?) {

    fun <R> toResult(transform: (T) -> R): ApiResult<R> = when {
        // An error code wins over any data. Code 0 with null data gives Nil, never Success.
        code != 0 -> ApiResult.Error(message, code)
        data == null -> ApiResult.Nil()
        else -> ApiResult.Success(transform(data))
    }
}
