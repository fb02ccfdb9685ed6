/*
 * Tests the paid Google Play path of the SDK's pay call: order creation, verification,
 * consumption, and the events sent to the game. PlayStore shadows BillingClient.Builder so that
 * build() returns Client. Client connects at once, reports no owned purchases, prices every
 * product at US$4.99, and answers a billing flow by posting a purchase to the listener. The
 * companion fields choose the billing answer and the order number the purchase names, and record
 * the launched order and consumed tokens. pay() resets them, starts GooglePayActivity and waits
 * for one of events 7 to 9.
 */
package com.draviza.sdk.pay

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The paid path, against a test-only Play Store: Robolectric cannot instrument the library's own
 * client (BillingClientImpl: ASM fails), so the builder is shadowed to hand out this store, which
 * answers OK and reports a purchase of the item under the order number the SDK passed as
 * obfuscated profile id.
 */
@Config(shadows = [PaidPayTest.PlayStore::class])
class PaidPayTest : GameTest() {

    @Implements(BillingClient.Builder::class)
    class PlayStore {
        companion object {
            /** The player's answer in the billing flow, and the order number the purchase names (null: the SDK's). */
            var answer = BillingResponseCode.OK
            /**
             * Companion state is shared by every test in the class, so pay() resets it before each
             * purchase.
             */
            var named: String? = null
            var launched: String? = null
            /**
             * Purchase tokens in the order consumeAsync received them.
             */
            val consumed = mutableListOf<String>()
        }

        @RealObject private lateinit var builder: BillingClient.Builder
        /**
         * Captured by setListener for build(); if build() came first the lateinit would throw.
         */
        private lateinit var listener: PurchasesUpdatedListener

        @Implementation
        fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder = builder.also { this.listener = listener }

        @Implementation
        fun build(): BillingClient = Client(listener)
    }

    /**
     * The methods ending in error("unused") fail the test if the SDK ever calls them.
     */
    class Client(private val listener: PurchasesUpdatedListener) : BillingClient() {
        private fun ok(code: Int = BillingResponseCode.OK) = BillingResult.newBuilder().setResponseCode(code).build()

        /**
         * Setup completes synchronously inside startConnection.
         */
        override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok())
        override fun queryPurchases(type: String) = Purchase.PurchasesResult(ok(), emptyList())
        /**
         * Every requested SKU gets the same details, and 4990000 price_amount_micros is 4.99 USD:
         * the money and af_revenue values asserted below.
         */
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            listener.onSkuDetailsResponse(ok(), params.skusList.map {
                SkuDetails("""{"productId":"$it","type":"inapp","price":"US$4.99","price_amount_micros":4990000,
                    "price_currency_code":"USD","title":"60 gems","description":"A bag of gems"}""")
            })

        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            val order = params.zzg() // the obfuscated profile id
            PlayStore.launched = order
            val purchase = Purchase("""{"orderId":"GPA.3301-0001","packageName":"com.draviza.sdk",
                "productId":"${params.zzj()[0].sku}","purchaseTime":1700000000000,"purchaseState":0,
                "purchaseToken":"token-$order","obfuscatedProfileId":"${PlayStore.named ?: order}"}""", "signature-1")
            val paid = PlayStore.answer == BillingResponseCode.OK
            // Posted, not called, so the listener runs after launchBillingFlow returns; a non-OK
            // answer delivers no purchase list.
            Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(ok(PlayStore.answer), if (paid) mutableListOf(purchase) else null) }
            return ok()
        }

        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
            // The token is recorded before success is reported to the SDK.
            PlayStore.consumed += params.purchaseToken
            listener.onConsumeResponse(ok(), params.purchaseToken)
        }

        override fun endConnection() {}
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isReady() = true
        override fun isFeatureSupported(feature: String) = error("unused")
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = error("unused")
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) = error("unused")
        override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = error("unused")
        override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = error("unused")
    }

    private fun pay(answer: Int, named: String? = null) {
        PlayStore.answer = answer
        PlayStore.named = named
        PlayStore.consumed.clear()
        events.received.clear()
        DraviZaSdk.defaultSdk().pay(game, params(
            "cp_order_id" to "cp-1", "product_id" to "gem_60", "role_id" to "r1", "zone_id" to "s1",
            "notify_url" to "https://game.example/notify", "callback_info" to "extra-1"
        ))
        started(game, GooglePayActivity::class.java)
        // The tests below expect 7 for a paid purchase, 8 for a cancelled one and 9 for one the
        // server refuses.
        waitFor { events.ids().any { it in 7..9 } }
    }

    @Test
    fun aPurchaseIsOrderedVerifiedConsumedAndReported() {
        guestLogin()
        pay(BillingResponseCode.OK)
        // launched is the SDK's order number, which the server's order is stored under.
        val orderNum = PlayStore.launched!!
        val order = server.order(orderNum)
        assertEquals("PAID", order["status"].asString)
        assertEquals("token-$orderNum", order["payToken"].asString)
        assertEquals("GPA.3301-0001", order["channelOrderNum"].asString)
        for ((key, value) in listOf("roleId" to "r1", "productId" to "gem_60", "serverId" to "s1", "currency" to "USD",
                "money" to "4.99", "notifyUrl" to "https://game.example/notify", "callbackInfo" to "extra-1")) {
            assertEquals(key, value, order[key].asString)
        }
        assertEquals(listOf("token-$orderNum"), PlayStore.consumed)
        // The purchase log event 1001 comes before the pay result 7.
        assertEquals(listOf(1001, 7), events.ids())
        val (name, bundle) = events.args(1001)
        assertEquals("af_purchase", name)
        assertEquals(orderNum, (bundle as Bundle).getString("orderNum"))
        // 4.99 comes from the SKU's micros and is compared with zero tolerance.
        assertEquals(4.99, bundle.getDouble("af_revenue"), 0.0)
    }

    @Test
    fun aCancelledOrRefusedPurchaseIsNotConsumed() {
        guestLogin()
        pay(BillingResponseCode.USER_CANCELED)
        assertEquals(listOf(8), events.ids())
        // A cancel leaves the server's order at CREATED.
        assertEquals("CREATED", server.order(PlayStore.launched!!)["status"].asString)

        // The server knows no order by the number the purchase names.
        pay(BillingResponseCode.OK, named = "GS-unknown")
        // Event 9's arguments are the server's code and message.
        assertEquals(listOf(510024, "order not exist"), events.args(9))
        // consumed was cleared in pay(), so this shows the refused purchase was not consumed.
        assertEquals(emptyList<String>(), PlayStore.consumed)
    }
}
