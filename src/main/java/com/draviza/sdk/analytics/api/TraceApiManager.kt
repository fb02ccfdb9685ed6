package com.draviza.sdk.analytics.api

import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.LogCatInterceptor
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.PackageUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TraceApiManager : TraceApiLaunch() {
    lateinit var service: TraceApiInterface

    init {
        // An already set baseUrl wins; otherwise it is read from the package. It is not stored,
        // since HttpHeader.baseUrl is the game server's, which CommonApiManager sets up.
        val retrofit = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl.ifEmpty { PackageUtil.analyticsUrl(ContextUtil.getContext()) })
            .addConverterFactory(GsonConverterFactory.create())

        val httpClient = OkHttpClient()
            .newBuilder()
            // 添加http拦截器
            .addInterceptor(LogCatInterceptor())

        // TLS settings must be applied to the builder before build().
        retrofit.client(enableTls12OnPreLollipop(httpClient).build())

        service = retrofit.build().create(TraceApiInterface::class.java)
    }
}
