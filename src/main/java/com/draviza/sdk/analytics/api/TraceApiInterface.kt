/*
 * Retrofit service with two POST calls that each send a prebuilt RequestBody and return an
 * unstarted Call decoding a TraceResponse.
 */
package com.draviza.sdk.analytics.api

import com.draviza.sdk.analytics.model.TraceResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TraceApiInterface {

    @POST("api/logs")
    fun singleTransmit(@Body params: RequestBody): Call<TraceResponse>

    @POST("api/log_file")
    fun multiTransmit(@Body file: RequestBody): Call<TraceResponse>

}
