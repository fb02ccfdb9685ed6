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
        // An already set baseUrl wins; otherwise it is read from the package and stored for later
        // use.
        if (HttpHeader.baseUrl.isEmpty()) {
            HttpHeader.baseUrl = PackageUtil.analyticsUrl(ContextUtil.getContext())
        }
        val retrofit = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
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
