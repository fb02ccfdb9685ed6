/*
 * Builds FaqApiInterface from V3ApiManager's Retrofit, sharing its configuration.
 */
package com.draviza.sdk.api

object FaqApiManager : CommonApiLaunch() {
    val service: FaqApiInterface = V3ApiManager.retrofit.create(FaqApiInterface::class.java)
}
