/*
 * Builds, once, the shared Retrofit client and v3 service used for SDK requests. When the global
 * HttpHeader has no base URL yet, its fields are filled from app string resources, the AppsFlyer
 * ID and device build data, and then signed. The client is then built on that base URL with header
 * and logging interceptors.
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
 * Kotlin runs the init block once, on the first access to this object, so header filling and
 * client building happen at that moment.
 */
object V3ApiManager : CommonApiLaunch() {
    var service: V3ApiInterface

    /**
     * The client, headers and server of this manager, for the interfaces the v3 one does not hold.
     */
    val retrofit: Retrofit

    init {
        // Only an empty base URL triggers the filling. If another part of the SDK already set it,
        // none of the other header fields are set here.
        if (HttpHeader.baseUrl.isEmpty()) {
            val context = ContextUtil.getContext()
            HttpHeader.apply {
                baseUrl = PackageUtil.serverUrl(context)
                gameId = context.getString(getStringId(context, "bbg_game_id"))
                packageId = context.getString(getStringId(context, "bbg_package_id"))
                channelId = context.getString(getStringId(context, "bbg_game_channel"))
                areaId = context.getString(getStringId(context, "bbg_game_region"))
                adId = AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext)
                model = Build.MODEL
                osVersion = Build.VERSION.SDK_INT.toString()
                // For example, a version name of 1.2.0 yields 1.2.0@android.
                v = context.getString(getStringId(context, "bbg_version_name")) + "@android"
                // Signature over all header fields set above
                sign = Md5Util.getMD5(this.toString())
            }
        }
        // Retrofit throws if the base URL is invalid or does not end in a slash, and that
        // exception fails this object's initialization.
        retrofit = Retrofit.Builder()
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
        // This line needs retrofit to be assigned first.
        service = retrofit.create(V3ApiInterface::class.java)
    }
}
