/*
 * Builds the single Retrofit service used for CommonApiInterface calls. On first access it fills
 * the shared HttpHeader values, then creates the client and the service. Kotlin runs the two init
 * blocks in source order, so the header block must stay first, because the service reads
 * HttpHeader.baseUrl. ContextUtil must already hold a context when this runs.
 */
package com.draviza.sdk.api

import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.PackageUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 类描述: Retrofit + Okhttp 请求
 */
object CommonApiManager: CommonApiLaunch() {

    init {
        // The fields are filled only while baseUrl is still empty, so every value set earlier is
        // kept.
        if (HttpHeader.baseUrl.isEmpty()) {
            HttpHeader.baseUrl = PackageUtil.serverUrl(ContextUtil.getContext())
            HttpHeader.gameId = ContextUtil.getContext().getString(getStringId(ContextUtil.getContext(), "bbg_game_id"))
            HttpHeader.packageId = ContextUtil.getContext().getString(getStringId(ContextUtil.getContext(), "bbg_package_id"))
            HttpHeader.channelId = ContextUtil.getContext().getString(getStringId(ContextUtil.getContext(), "bbg_game_channel"))
            HttpHeader.areaId = ContextUtil.getContext().getString(getStringId(ContextUtil.getContext(), "bbg_game_region"))
            HttpHeader.adId = AppsFlyerLib.getInstance().getAppsFlyerUID(ContextUtil.getContext().applicationContext)
            HttpHeader.model = Build.MODEL
            HttpHeader.osVersion = "${Build.VERSION.SDK_INT}"
            HttpHeader.v = ContextUtil.getContext().getString(getStringId(ContextUtil.getContext(), "bbg_version_name")) + "@android"
            // The sign is computed last because its MD5 covers HttpHeader.toString(), which must
            // already include every field above.
            HttpHeader.sign = Md5Util.getMD5(HttpHeader.toString())
        }
    }

    lateinit var service: CommonApiInterface

    // 提供网络请求实例
    init {
        // Retrofit rejects a base URL that does not end in a slash.
        service = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient().newBuilder()
                    .addInterceptor(HeaderInterceptor())
                    .addInterceptor(LogCatInterceptor())
                    .run {
                        // The TLS helper edits the builder before build(), so its settings reach
                        // the client.
                        enableTls12OnPreLollipop(this).build()
                    }
            )
            .build()
            .create(CommonApiInterface::class.java)
    }
}
