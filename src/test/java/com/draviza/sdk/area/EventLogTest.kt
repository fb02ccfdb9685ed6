/*
 * Checks how EventName maps an SDK event name to a Facebook App Events name and a Firebase name.
 * It also runs the area's logger for a purchase with revenue and for a plain event. A name with no
 * mapping, such as boss_killed, is used unchanged for both.
 */
package com.draviza.sdk.area

import android.os.Bundle
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.SDKParamKey
import org.junit.Assert.assertEquals
import org.junit.Test

class EventLogTest : GameTest() {

    @Test
    fun eventNamesMapToFacebookAndFirebase() {
        val registration = EventName().setName(SDKParamKey.EVENT_COMPLETED_REGISTRATION)
        assertEquals(listOf("fb_mobile_complete_registration", "sign_up"), listOf(registration.appEventName, registration.firebaseName))
        val purchase = EventName().setName("af_purchase")
        assertEquals(listOf("fb_mobile_purchase", "purchase"), listOf(purchase.appEventName, purchase.firebaseName))
        val own = EventName().setName("boss_killed")
        assertEquals(listOf("boss_killed", "boss_killed"), listOf(own.appEventName, own.firebaseName))

        // Both branches of the area's logger run: a purchase with its revenue, and a plain event.
        initSdk()
        DraviZaSdk.defaultSdk().addLogEvent(game, "af_purchase", Bundle().apply {
            putDouble("af_revenue", 4.99)
            putString("af_currency", "TWD")
        })
        // No assertion follows; the test requires only that both logger calls return without
        // throwing.
        DraviZaSdk.defaultSdk().sendSdkEvent(1001, game, SDKParamKey.EVENT_ACHIEVED_LEVEL, Bundle())
    }
}
