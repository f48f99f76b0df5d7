package com.valmelor.gamesdk.internal.http

import com.valmelor.gamesdk.XKGameSdk
import com.valmelor.gamesdk.internal.AsyncExecutor
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val DEFAULT_BASE_URL = "https://www.sdk-vendor.example/"

/**
 * The account server: the system property "api" when it is set, else the vendor's server.
 */
val apiBaseUrl: String
    get() = System.getProperty("api").takeUnless { it.isNullOrEmpty() } ?: DEFAULT_BASE_URL

/**
 * Each call builds a new OkHttpClient, so a service is created once and kept, as baseHttpApi does.
 */
fun <T> createHttpService(service: Class<T>): T {
    val client = OkHttpClient.Builder().addInterceptor(CommonFieldsInterceptor()).build()
    // The base URL is read once here. Services built earlier keep theirs.
    return Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        // Callbacks touch views, so they run on the main thread.
        .callbackExecutor { AsyncExecutor.runOnUiThread { it.run() } }
        .build()
        .create(service)
}

/**
 * Every form POST names the game and channel and, once logged in, the user and session.
 */
private class CommonFieldsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val body = request.body()
        // Only form bodies get the common fields. Requests with no body or another body type pass
        // through unchanged.
        if (body !is FormBody) return chain.proceed(request)
        val names = (0 until body.size()).map { body.name(it) }
        val fields = FormBody.Builder()
        // Pairs are copied already encoded, so nothing is encoded twice.
        for (i in names.indices) fields.addEncoded(body.encodedName(i), body.encodedValue(i))
        // appid and qid are sent even before login. userid and sessionid are added only once a
        // token exists.
        val common = mutableMapOf("appid" to XKGameSdk.appId.toString(), "qid" to XKGameSdk.channelId)
        XKGameSdk.token?.let {
            common["userid"] = it.userId
            common["sessionid"] = it.sessionId
        }
        // A field the call already set wins over the common one.
        common.filterKeys { it !in names }.forEach { (name, value) -> fields.add(name, value) }
        return chain.proceed(request.newBuilder().post(fields.build()).build())
    }
}
