/*
 * Follows analytics traces to the test server, and through the local store that holds them when a
 * send fails. After init an app_open trace arrives with the game, package, channel, OS and device
 * fields. While the server is down, a trace is written to StoreUtil's files. A later init resends
 * it and empties the store. A trace stored while TraceUtil.multiTransmit is sending the stored
 * ones must outlive that send's clean-up.
 */
package com.draviza.sdk.analytics

import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import android.os.Looper
import com.draviza.sdk.analytics.model.Action
import com.draviza.sdk.analytics.model.Event
import com.draviza.sdk.analytics.util.StoreUtil
import com.draviza.sdk.analytics.util.TraceUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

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
            // Sent while the server is stopped, so the upload fails and the trace is written to
            // the store.
            BBGAnalytics.uploadToBBG(BBGAnalytics.trace(Action.showLogin().build()))
            waitFor { StoreUtil.getAllLogs().isNotEmpty() }
        } finally {
            server.start()
        }
        initSdk()
        waitFor { StoreUtil.getAllLogs().isEmpty() }
        // Exactly one copy arrives, so the stored trace is sent once and not again after the store
        // empties.
        assertEquals(1, server.traces().count { it["trace"].asString == "show_login" })
    }

    @Test
    fun aTraceStoredWhileTheStoredOnesAreSentIsKept() {
        initSdk()
        StoreUtil.writeFile(BBGAnalytics.trace(Action.otherAction("stored").build()))
        TraceUtil.multiTransmit()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the stored trace is on the server, the write below lands while its answer is still
        // pending.
        while (server.traces().none { it["trace"].asString == "stored" }) Thread.sleep(10)
        // Before the server's answer is handled, a send fails and stores its trace.
        val late = BBGAnalytics.trace(Action.otherAction("late").build())
        StoreUtil.writeFile(late)
        // After the pending answer is handled, only the late trace may remain in the store.
        waitFor { StoreUtil.getAllLogs().map(StoreUtil::readFile) == listOf(late) }
    }

    @Test
    fun anEventRecordCarriesItsArguments() {
        val event = Event().create("event", "level_up", "p1", "s1", "r1", "Hero", "{}")
        assertEquals(listOf("event", "level_up", "p1", "Hero"), listOf(event.trace, event.value, event.playerId, event.roleName))
    }
}
