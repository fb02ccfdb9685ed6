/*
 * Builds BBGApiInterface from V3ApiManager's Retrofit, sharing its configuration.
 */
package com.draviza.sdk.api

object BBGApiManager : CommonApiLaunch() {
    val service: BBGApiInterface = V3ApiManager.retrofit.create(BBGApiInterface::class.java)
}
