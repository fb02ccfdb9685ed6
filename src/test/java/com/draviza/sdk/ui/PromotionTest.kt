package com.draviza.sdk.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.GameTest
import com.draviza.sdk.base.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PromotionTest : GameTest() {

    @Test
    fun noQuestionnaireHidesAndHasNoPopup() {
        initSdk()
        DraviZaKotlin.obtainQuestionnaireStatus(game, params())
        // With no questionnaire on the server, event 2002 arrives and 2001 must not.
        waitFor { events.has(2002) }
        assertFalse(events.has(2001))

        events.received.clear()
        DraviZaKotlin.popupQuestionnaire(game, params())
        // Filtering to ids above 2000 ignores unrelated events; the popup reports 2002 again and
        // starts no screen.
        assertEquals(listOf(2002), events.ids().filter { it > 2000 })
        assertEquals(null, shadowOf(game).nextStartedActivity)
    }

    @Test
    fun promotionIsFoundAndItsPagePopsUpWithTheToken() {
        val promotion = JsonParser.parseString(
            """{"activityKey":"k1","activityCode":"c1","activityType":"t1","activityContent":{"btnLink":"promo/index.html","protocolVersion":"2"}}"""
        ).asJsonObject
        server.addActivity("promotion", promotion)
        val user = guestLogin()
        DraviZaKotlin.obtainPromotionStatus(game, params())
        waitFor { events.has(2003) }
        // The event carries the activity as a JSON string, which is compared after parsing so that
        // field order and spacing don't matter.
        assertEquals(promotion, JsonParser.parseString(events.args(2003)[0] as String))

        DraviZaKotlin.popupPromotion(game, params("role_id" to "r7", "zone_id" to "z3"))
        val web = started(game, WebActivity::class.java)
        val url = shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The server URL is joined with btnLink, and the token is the first query parameter;
        // passing url as the message prints it when a check fails.
        assertTrue(url, url.startsWith("${server.url()}promo/index.html?token=${user.accessToken}&"))
        assertTrue(url, url.contains("&gameId=22&appId=1001&channelId=1&"))
        assertTrue(url, url.contains("&roleId=r7&serverId=z3&activityKey=k1&activityCode=c1&activityType=t1"))
    }

    @Test
    fun aPageWithoutATokenKeepsItsQueryAndTheWholeDeliveryUrl() {
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(game, WebActivity::class.java).putExtra("sdk_params", params(
            "web_url" to "http://example.com/", "web_json" to """{"activityContent":{"btnLink":"promo","deliveryUrl":"http://game.example/d?a=1&b=2"}}"""))).setup().get()
        val url = shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The query opens with "?&" since no token is present, and deliveryUrl must be encoded so
        // that its own a and b parameters come back whole from getQueryParameter.
        assertTrue(url, url.startsWith("http://example.com/promo?&areaId="))
        assertEquals("http://game.example/d?a=1&b=2", Uri.parse(url).getQueryParameter("deliveryUrl"))
    }

    @Test
    fun linksTheWebScreenIsOpenedWith() {
        // Each call builds a fresh WebActivity whose intent data is the given link, with empty
        // sdk_params.
        fun open(link: String) = Robolectric.buildActivity(
            WebActivity::class.java,
            Intent(game, WebActivity::class.java).putExtra("sdk_params", params()).setData(Uri.parse(link))
        ).setup().get()

        // linkAction=outer hands jumpLink to an ACTION_VIEW intent and closes the web screen.
        val outer = open("draviza://web?linkAction=outer&jumpLink=http://example.com/news")
        val view = shadowOf(outer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://example.com/news", view.dataString)
        assertTrue(outer.isFinishing)

        val plain = open("draviza://web?a=1&b=2")
        // A link without linkAction reports its query as a map in event 35. The next link shows
        // that a value is split at its first '=' only, so "a=x=1" gives a to "x=1", and a key
        // without '=' gets an empty value.
        assertEquals(hashMapOf("a" to "1", "b" to "2"), events.args(35)[0])
        assertTrue(plain.isFinishing)
        open("draviza://web?a=x=1&flag")
        assertEquals(hashMapOf("a" to "x=1", "flag" to ""), events.args(35)[0])

        // linkAction=inner loads jumpLink in the screen's own WebView and keeps the screen open.
        val inner = open("draviza://web?linkAction=inner&jumpLink=http://example.com/inner")
        assertEquals("http://example.com/inner", shadowOf(inner.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertFalse(inner.isFinishing)
    }
}
