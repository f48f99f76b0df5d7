package com.valmelor.gamesdk.plugin.base

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.createHttpService
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The base's own calls; the user and session travel as the common form fields.
 */
interface BaseHttpService {

    /** Adds the given seconds to the user's play time. */
    @FormUrlEncoded
    @POST("index/heartbeat")
    fun heartbeat(@Field("duration") seconds: Int): Call<ApiResponse<Void>>

    /** Answers the user's profile as it stands after the authentication. */
    @FormUrlEncoded
    @POST("index/realname_auth")
    fun realnameAuth(
        @Field("realname") realname: String,
        @Field("idcard") idNumber: String,
        @Field("scene") scene: Int
    ): Call<ApiResponse<UserProfile>>
}

/**
 * Created on first use and then shared. The base URL is fixed at that moment, so the api property
 * must be set before it.
 */
internal val baseHttpApi by lazy { createHttpService(BaseHttpService::class.java) }
