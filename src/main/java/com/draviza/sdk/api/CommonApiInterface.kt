/*
 * Declares the Retrofit endpoints for client configuration, registration, login, token refresh,
 * role submission, account binding and orders. Each method returns an unexecuted Call whose body
 * is parsed into ResponseData, so a caller must execute or enqueue it, as CommonApiLaunch.retrofit
 * does.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.CreateOrderInfo
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.model.UploadPayInfo
import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 类描述: retrofit的Api请求接口
 */
interface CommonApiInterface {

    /**
     * Kotlin callers that omit type send type=suspendWindow as the query parameter.
     */
    @GET("v1/system/client/configure")
    fun initConfig(
        @Query("type") type: String = "suspendWindow"
    ): Call<ResponseData>

    @GET("v1/users/client/configure")
    fun initJpConfig(
        @Query("type") type: String = "suspendWindow"
    ): Call<ResponseData>

    @POST("v1/users/register")
    fun registerAccount(@Body requestBody: RequestBody): Call<ResponseData>

    @POST("v1/users/login")
    fun login(@Body requestBody: RequestBody): Call<ResponseData>

    /**
     * Overloads login on the same path: the RequestBody version sends its bytes as given, while
     * this one lets the Gson converter serialize the JSON tree.
     */
    @POST("v1/users/login")
    fun login(@Body jsonElement: JsonElement): Call<ResponseData>

    @POST("v1/users/signin")
    fun uuidLogin(@Body jsonElement: JsonElement): Call<ResponseData>

    @GET("v1/users/refresh_token")
    fun refreshToken(): Call<ResponseData>

    @POST("v1/users/roles")
    fun submitRoleInfo(@Body submitRoleInfo: SubmitRoleInfo): Call<ResponseData>

    @POST("v1/users/accounts")
    fun bindAccount(@Body jsonElement: JsonElement): Call<ResponseData>

    @POST("v1/orders")
    fun createOrder(@Body createOrderInfo: CreateOrderInfo): Call<ResponseData>

    @POST("v1/orders/{payId}/payments")
    fun uploadPayInfo(@Path("payId") payId: String, @Body uploadPayInfo: UploadPayInfo): Call<ResponseData>

    /**
     * type fills the segment before /get, so obtainStatus("x") requests
     * v1/system/client/activity/allByType/x/get.
     */
    @GET("v1/system/client/activity/allByType/{type}/get")
    fun obtainStatus(@Path("type") type: String): Call<ResponseData>

}
