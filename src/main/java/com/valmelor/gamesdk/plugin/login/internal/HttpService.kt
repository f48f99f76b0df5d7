/*
 * Declares the Retrofit form-encoded POST endpoints the login plugin uses for account and phone
 * login, registration, SMS codes, password recovery, phone binding, floater placement and a
 * permission report. The httpApi value builds the implementation, and each method returns an
 * unexecuted Call whose body is parsed into an ApiResponse. Default arguments fill device fields
 * such as uuid and emulator when a Kotlin caller omits them, so the first such call triggers the
 * lazy UUID lookup.
 */
package com.valmelor.gamesdk.plugin.login.internal

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.util.brand
import com.valmelor.gamesdk.util.model

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface HttpService {

    /**
     * Checks an existing session by user id and session id, and returns a UserProfile like every
     * login and register call here.
     */
    @FormUrlEncoded
    @POST("index/checkLoginGov")
    fun autoLogin(
        @Field("userid") userId: String,
        @Field("sessionid") sessionId: String,
        @Field("device") deviceId: String,
        @Field("uuid") uuid: String = S_UUID,
        @Field("emulator") isEmulator: Int = emulatorState
    ): Call<ApiResponse<UserProfile>>

    @FormUrlEncoded
    @POST("index/login_gov")
    fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("uuid") uuid: String = S_UUID,
        @Field("emulator") isEmulator: Int = emulatorState
    ): Call<ApiResponse<UserProfile>>

    /**
     * The SMS code is sent in the form field named password, not in a separate code field.
     */
    @FormUrlEncoded
    @POST("index/phone_login_gov")
    fun mobileLogin(
        @Field("mobile") mobile: String,
        @Field("password") smsCode: String,
        @Field("mac") mac: String,
        @Field("uuid") uuid: String = S_UUID,
        @Field("emulator") isEmulator: Int = emulatorState
    ): Call<ApiResponse<UserProfile>>

    /**
     * is_android defaults to 1, and brand and model come from the util properties, so callers
     * normally pass only the credentials and mac.
     */
    @FormUrlEncoded
    @POST("index/register")
    fun normalRegister(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("mac") mac: String,
        @Field("is_android") isAndroid: Int = 1,
        @Field("mobile_brand") mobileBrand: String = brand,
        @Field("mobile_model") mobileModel: String = model,
        @Field("uuid") uuid: String = S_UUID,
        @Field("emulator") isEmulator: Int = emulatorState
    ): Call<ApiResponse<UserProfile>>

    /**
     * Sends no username, only a password and the device fields.
     */
    @FormUrlEncoded
    @POST("index/oneclick_playgame_register")
    fun quickRegister(
        @Field("password") password: String,
        @Field("mac") mac: String,
        @Field("mobile_brand") mobileBrand: String = brand,
        @Field("mobile_model") mobileModel: String = model,
        @Field("uuid") uuid: String = S_UUID,
        @Field("emulator") isEmulator: Int = emulatorState
    ): Call<ApiResponse<UserProfile>>

    /**
     * A Void response carries only the ApiResponse envelope, so there is no body to read.
     */
    @FormUrlEncoded
    @POST("index/sendMsgV2")
    fun sendSMSCode(
        @Field("mobile") mobile: String,
        @Field("type") type: String
    ): Call<ApiResponse<Void>>

    @FormUrlEncoded
    @POST("index/findback_pwd_in_app")
    fun findBackPassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("smscode") smsCode: String
    ): Call<ApiResponse<Void>>

    /**
     * The code is posted under the field name encrypt.
     */
    @FormUrlEncoded
    @POST("index/bindMobile")
    fun bindMobile(
        @Field("mobile") mobile: String,
        @Field("encrypt") smsCode: String
    ): Call<ApiResponse<Void>>

    @FormUrlEncoded
    @POST("Game/floatLocation")
    fun getFloaterConfig(
        @Field("appId") appId: Int = PluginHostCompat.appId
    ): Call<ApiResponse<FloaterConfig>>

    @FormUrlEncoded
    @POST("game/permission")
    fun reportNoStoragePermission(
        @Field("mobile_model") mobileModel: String = model,
        @Field("qid") channelId: String = PluginHostCompat.channelId
    ): Call<ApiResponse<Void>>

}
