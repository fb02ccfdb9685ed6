package com.draviza.sdk.analytics

import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.analytics.model.Action
import com.draviza.sdk.analytics.util.StoreUtil
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsTest : GameTest() {

    @Test
    fun theAppOpenTraceReachesTheServer() {
        initSdk()
        waitFor { server.traces().any { it["trace"].asString == "app_open" } }
        val trace = server.traces().first { it["trace"].asString == "app_open" }
        assertEquals("action", trace["category"].asString)
        assertEquals(listOf("22", "1001", "google", "android", "5f3a9c27e1d04b68"),
            listOf("gameId", "packageId", "channel", "os", "deviceId").map { trace[it].asString })
        assertEquals("5f3a9c27e1d04b68", trace["extProps"].asJsonObject["sdkExtProps"].asJsonObject["androidId"].asString)
    }

    @Test
    fun aTraceTheServerMissesIsStoredAndResentWhenTheSdkStartsAgain() {
        server.stop()
        try {
            DraviZaSdk.defaultSdk().initSdk(game, params())
            waitFor { events.has(2) }
            BBGAnalytics.uploadToBBG(BBGAnalytics.trace(Action.showLogin().build()))
            waitFor { StoreUtil.getAllLogs().isNotEmpty() }
        } finally {
            server.start()
        }
        initSdk()
        waitFor { StoreUtil.getAllLogs().isEmpty() }
        assertEquals(1, server.traces().count { it["trace"].asString == "show_login" })
    }
}
