/*
 * Models a server call's outcome as Success, Error or Nil. onSuccess runs its action only for
 * Success and onFailure toasts only an Error's message. Both return the same result, so the
 * handlers can be chained.
 */
package com.valmelor.gamesdk.internal.http

import android.content.Context
import android.widget.Toast

open class ApiResult<out T> {

    class Success<out T>(val data: T) : ApiResult<T>()

    class Error(val error: String, val code: Int = -1) : ApiResult<Nothing>()

    /** A successful reply without data. */
    class Nil : ApiResult<Nothing>()

    fun onSuccess(action: (T) -> Unit): ApiResult<T> {
        if (this is Success) action(data)
        return this
    }

    fun onFailure(context: Context): ApiResult<T> {
        if (this is Error) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        return this
    }

    companion object {
        /**
         * Identity transform: code 0 with data gives Success, code 0 with null data gives Nil, and
         * any other code gives Error.
         */
        fun <T> of(response: ApiResponse<T>): ApiResult<T> = response.toResult { it }
    }
}
