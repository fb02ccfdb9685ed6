package com.draviza.sdk.api

import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BBGApiManager : CommonApiLaunch() {
    val service: BBGApiInterface

    init {
        // CommonApiManager fills the base URL and the header values on its first use.
        CommonApiManager.service
        service = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                enableTls12OnPreLollipop(
                    OkHttpClient().newBuilder()
                        .addInterceptor(HeaderInterceptor())
                        .addInterceptor(LogCatInterceptor())
                ).build()
            )
            .build()
            .create(BBGApiInterface::class.java)
    }
}
