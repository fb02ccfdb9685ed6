/*
 * Declares the v3 account endpoints for registration, login, password reset, verification codes,
 * binding, unbinding and account inheritance. These sit alongside the v1 methods inherited from
 * CommonApiInterface.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface V3ApiInterface: CommonApiInterface {


    @POST("v3/users/register")
    fun v3register(@Body jsonElement: JsonElement): Call<ResponseData>
    @POST("v3/users/signin")
    fun v3login(@Body jsonElement: JsonElement): Call<ResponseData>
    @POST("v3/users/forgetpwd")
    fun v3forgetPwd(@Body jsonElement: JsonElement): Call<ResponseData>
    /**
     * mobile is placed into the path, and Retrofit URL-encodes it by default.
     */
    @POST("v3/users/mobiles/{mobile}")
    fun v3VerifyCode(@Path("mobile") mobile: String, @Body requestBody: RequestBody): Call<ResponseData>
    @POST("v3/users/accounts")
    fun v3bindAccount(@Body jsonElement: JsonElement): Call<ResponseData>
    @HTTP(method = "DELETE", path = "v3/users/accounts", hasBody = true)
    fun v3unbindAccount(@Body jsonElement: JsonElement): Call<ResponseData>

    /**
     * Kotlin callers that omit the flag send isForceRefresh=true.
     */
    @GET("v3/users/refresh_token")
    fun forceRefreshToken(@Query("isForceRefresh") isForceRefresh: Boolean = true): Call<ResponseData>

    // 查询可继承的账号
    @POST("v3/users/findUserRoles")
    fun v3findAccount(): Call<ResponseData>
    // 继承/验证 账号
    @POST("v3/users/inheritances/{action}")
    fun v3inheritancesAccount(@Path("action") action: String, @Body jsonElement: JsonElement): Call<ResponseData>
    // 判断可否继承
    @GET("v3/users/getUserBindStatus")
    fun v3inheritancesStatus(): Call<ResponseData>

}
