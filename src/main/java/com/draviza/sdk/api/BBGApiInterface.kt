package com.draviza.sdk.api

import com.draviza.sdk.bbg.ChangePwdBBG
import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * The DRAVIZA account calls that the v1 and v3 interfaces do not hold.
 */
interface BBGApiInterface {

    @PUT("v1/users/password")
    fun changePwdV2(@Body changePwdBBG: ChangePwdBBG): Call<ResponseData>

    // 验证绑定的手机，返回 validatedToken
    @POST("v1/users/mobiles/validation")
    fun validatePhone(@Body jsonElement: JsonElement): Call<ResponseData>

    @POST("v1/users/emails")
    fun bindEmail(@Body jsonElement: JsonElement): Call<ResponseData>
}
