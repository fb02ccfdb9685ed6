/*
 * Declares the Retrofit endpoints for user complaints. They cover fetching an upload token,
 * uploading an image, listing, submitting and deleting complaints, listing and posting replies,
 * and rating by id. Each method returns an unexecuted Call parsed into ResponseData.
 */
package com.draviza.sdk.api

import com.draviza.sdk.faq.model.FaqSubmit
import com.draviza.sdk.model.ResponseData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface FaqApiInterface {

    // 上传token获取权限
    @GET("v1/system/client/filesToken")
    fun uploadImageToken(): Call<ResponseData>

    // 用上传token把图片传到它给的地址
    @POST
    fun uploadImage(@Url url: String, @Header("token") token: String, @Body image: RequestBody): Call<ResponseData>

    // 当前用户所有问题列表
    @GET("v1/complaints")
    fun questionList(
        @Query("gameId") gameId: String,
        @Query("userId") userId: String,
        @Query("pageNo") pageNo: String = "0",
        @Query("pageSize") pageSize: String = "50",
    ): Call<ResponseData>

    // 删除某条问题
    @DELETE("v1/complaints/{id}")
    fun removeQuestion(@Path("id") id: String): Call<ResponseData>

    // 提交问题
    @POST("v1/complaints")
    fun submitQuestion(@Body submitFaq: FaqSubmit): Call<ResponseData>

    // 某个问题下回复详情
    @GET("v1/complaints/replications/{id}")
    fun replyList(
            @Path("id") id: String,
            @Query("pageNo") pageNo: String = "0",
            @Query("pageSize") pageSize: String = "100",
    ): Call<ResponseData>

    // 发送回复
    @POST("v1/complaints/replications")
    fun questionReply(@Body requestBody: RequestBody): Call<ResponseData>

    // 发送评价
    @PUT("v1/complaints/replications/{id}")
    fun ratingQuestion(@Path("id") id: String, @Body requestBody: RequestBody): Call<ResponseData>

}
