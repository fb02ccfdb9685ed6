/*
 * Checks SDK start-up against the test server. It covers the config that init reports, reading a
 * reply in full, and a game area that has no operation class. A good init yields event 31,
 * carrying an SDKConfig, before event 1, and later a non-empty unique id. One test swaps in a
 * local HttpServer on the same port. That server answers without a content length, first with an
 * error status and then with a long JSON body. The last test gives the area resource a value with
 * no class and expects event 2 alone.
 */
package com.draviza.sdk

import android.app.Activity
import android.content.res.Resources
import com.draviza.sdk.model.SDKConfig
import com.draviza.sdk.util.PackageUtil
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : GameTest() {

    @Test
    fun initReportsTheConfigureThenReady() {
        // Set before init so that the SDKConfig reported with event 31 carries these two values.
        server.setConfigure("suspendWindow", JsonObject().apply {
            addProperty("isWindowEnable", true)
            addProperty("gameManualUrl", "https://game.example/manual")
        })
        initSdk()
        assertEquals(listOf(31, 1), events.ids())
        val config = events.args(31)[1] as SDKConfig
        assertTrue(config.isWindowEnable)
        assertEquals("https://game.example/manual", config.gameManualUrl)
        waitFor { DraviZaSdk.defaultSdk().getUniqueId(game).isNotEmpty() }
    }

    @Test
    fun theServersWholeReplyIsRead() {
        // The shared server is stopped so the replacement below can bind the port taken from
        // PackageUtil.serverUrl.
        server.stop()
        // A var because the handler reads it on every request, so the second init gets a different
        // answer from the same server.
        var reply = 503 to "under maintenance"
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", URI(PackageUtil.serverUrl(game)).port), 0)
        // Sent in chunks, without a content-length, as many servers send.
        http.createContext("/") { ex -> ex.sendResponseHeaders(reply.first, 0); ex.responseBody.use { it.write(reply.second.toByteArray()) } }
        http.start()
        try {
            DraviZaSdk.defaultSdk().initSdk(game, params())
            waitFor { events.has(2) }
            // The error text is the body followed by the status in parentheses: "under
            // maintenance" with 503 gives "under maintenance (503)".
            assertEquals("under maintenance (503)", events.args(2)[0])
            // 200 repeats of the 7-character "manual/" add 1,400 characters, so the URL matches
            // only if the whole body was read.
            val manual = "https://game.example/" + "manual/".repeat(200)
            reply = 200 to """{"code":0,"desc":"ok","data":{"gameManualUrl":"$manual"}}"""
            initSdk()
            assertEquals(manual, (events.args(31)[1] as SDKConfig).gameManualUrl)
        } finally {
            http.stop(0)
        }
    }

    /**
     * A game whose bbg_game_area names an area this build has no class for.
     */
    class JapaneseGame : Activity() {
        override fun getResources(): Resources {
            val base = super.getResources()
            // Only bbg_game_area is overridden; every other string id falls through to the real
            // resources.
            return object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getString(id: Int): String =
                    if (getResourceEntryName(id) == "bbg_game_area") "jp" else super.getString(id)
            }
        }
    }

    @Test
    fun anAreaWithoutItsClassReportsInitFailed() {
        val japaneseGame = Robolectric.buildActivity(JapaneseGame::class.java).setup().get()
        DraviZaSdk.defaultSdk().initSdk(japaneseGame, params())
        assertEquals(2, events.received.single().first)
        // The message must name JpAreaOperation, the class that matches the "jp" area.
        assertTrue(events.args(2)[0].toString().contains("JpAreaOperation"))
    }
}
