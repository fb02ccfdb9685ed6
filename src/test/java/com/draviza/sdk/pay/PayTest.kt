/*
 * Drives the pay entry point through GooglePayActivity under Robolectric and checks the events the
 * SDK reports back to the game. Each test clears the recorded events after its own login or init,
 * so only what pay produced remains. It then waits for event 9 and compares the whole event list,
 * which also shows that no second event followed.
 */
package com.draviza.sdk.pay

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.model.ResponseCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Pay as it runs here, with no Play Store: the billing library answers unavailable.
 */
class PayTest : GameTest() {

    @Test
    fun withoutAStoreThePayFailsWithTheBillingCode() {
        guestLogin()
        // Clearing here drops the guest login's events, so the exact-list comparison below sees
        // only the pay result with its billing code and message.
        events.received.clear()
        DraviZaSdk.defaultSdk().pay(game, params(
            "cp_order_id" to "cp-1", "product_id" to "gem_60", "role_id" to "r1", "zone_id" to "s1",
            "notify_url" to "https://game.example/notify", "callback_info" to "extra-1"
        ))
        val pay = started(game, GooglePayActivity::class.java)
        waitFor { events.has(9) }
        assertEquals(listOf(9 to listOf(BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE:Billing service unavailable on device.")), events.received)
        assertTrue(pay.isFinishing)
    }

    @Test
    fun withoutAProductThePayFailsOnceWithParamError() {
        initSdk()
        events.received.clear()
        DraviZaSdk.defaultSdk().pay(game, params("cp_order_id" to "cp-1", "role_id" to "r1"))
        // The started intent is built into the activity here with Robolectric directly, so the
        // test holds the controller and can destroy the screen at the end.
        val pay = Robolectric.buildActivity(GooglePayActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        waitFor { events.has(9) }
        // Only this failure: the refused pay neither goes on to the store nor fails when closed.
        assertEquals(listOf(9 to listOf(ResponseCode.PARAM_ERROR, "SDKParam can't be null")), events.received)
        pay.destroy()
    }
}
