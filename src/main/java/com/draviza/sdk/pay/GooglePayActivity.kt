/*
 * Runs a Google Play in-app purchase of one product inside an activity built on BasePayActivity.
 * initPay connects the billing client, then either replays purchases the user still owns or looks
 * up the product's details and passes its currency and price to createOrder. launchPurchase opens
 * the Play purchase sheet with an order string attached. Results arrive in onPurchasesUpdated,
 * which hands each purchase to verifyPayResult and logs an analytics event, and startConsume
 * consumes the token and reports success or error. skuDetails is shared between the lookup, the
 * launch and the analytics, and purchasesUpdating blocks re-entry into result handling until a
 * consume completes.
 */
package com.draviza.sdk.pay

import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class GooglePayActivity : BasePayActivity(), PurchasesUpdatedListener {
    /**
     * Assigned only in initPay, so onDestroy must check that it was initialized before ending the
     * connection.
     */
    private lateinit var billingClient: BillingClient
    private var skuDetails: SkuDetails? = null
    /**
     * Set on the first entry to onPurchasesUpdated and cleared only in the consume callback, so
     * any further update before a consume finishes is dropped.
     */
    var purchasesUpdating = false

    override fun initPay() {
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchases still owned and not yet consumed are fed through
                    // onPurchasesUpdated, so they are verified and consumed before a new purchase
                    // can start.
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    if (result.purchasesList == null || result.purchasesList!!.isEmpty()) {
                        querySkuDetail()
                    } else {
                        onPurchasesUpdated(result.billingResult, result.purchasesList)
                    }
                } else {
                    val errMsg = "SERVICE_UNAVAILABLE:" + billingResult.debugMessage
                    // Every non-OK setup code is reported as SERVICE_UNAVAILABLE, and the actual
                    // code survives only inside the debug message.
                    payError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, errMsg)
                }
            }

            override fun onBillingServiceDisconnected() {
                // A dropped connection is reported as an error; no reconnect is attempted.
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error" + ":onBillingServiceDisconnected")
            }
        })
    }


    private fun querySkuDetail() {
        val skuList = ArrayList<String>()
        skuList.add(mProductId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // Only mProductId is queried, so normally at most one entry comes back and createOrder
        // runs once.
        billingClient.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                for (skuDetails in skuDetailsList) {
                    this@GooglePayActivity.skuDetails = skuDetails
                    val currency = skuDetails.priceCurrencyCode
                    // The price is converted from micros to major units as text, e.g. 4990000
                    // micros becomes 4.99, giving "4.99".
                    createOrder(currency, (skuDetails.priceAmountMicros / 1000000.0).toString())
                }
            } else {
                val errMsg = "onSkuDetailsResponse:" + billingResult.debugMessage
                payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, errMsg)
            }
        }
    }

    override fun launchPurchase(order: String) {
        if (skuDetails == null) {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        } else {
            LoadingDialog.dismiss()
            val builder = BillingFlowParams.newBuilder()
            builder.setSkuDetails(skuDetails!!)
            builder.setObfuscatedProfileId(order)
            // mRoleId is used only when no CurrentLoginUser is stored; otherwise the next setter
            // overwrites it with gameId combined with the user's uid.
            builder.setObfuscatedAccountId(mRoleId)
            val currentLoginUser = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
            if (currentLoginUser is CurrentLoginUser) {
                builder.setObfuscatedAccountId(HttpHeader.gameId + currentLoginUser.uid)
            }
            /**
             * ObfuscatedProfileId 本地透传字段，可用于校验参数
             */

            billingClient.launchBillingFlow(this, builder.build())
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (purchasesUpdating) {
            return
        }
        purchasesUpdating = true
        // On the replay path from initPay, skuDetails is still null, so verification runs but
        // uploadAppsFlyer sends nothing.
        if (BillingClient.BillingResponseCode.OK == billingResult.responseCode && purchases != null) {
            for (purchase in purchases) {
                //传递本地参数于序列化上传服务器验证
                //透传回来的数据
                val orderNum = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                uploadPayInfo.payResult = purchase.originalJson
                uploadPayInfo.payToken = purchase.purchaseToken
                uploadPayInfo.signature = purchase.signature
                uploadPayInfo.setChannelOrderNum(purchase.orderId)
                verifyPayResult(orderNum, uploadPayInfo)
                uploadAppsFlyer(purchase)
            }
        } else if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.responseCode) {
            payCancle()
        } else {
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        // payToken must be non-null here, or the !! throws before the consume is sent.
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(uploadPayInfo.payToken!!).build()
        // Both outcomes clear purchasesUpdating, which reopens onPurchasesUpdated for later
        // results.
        billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _: String ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    purchasesUpdating = false
                    paySuccess()
                }
                else -> {
                    purchasesUpdating = false
                    payError(billingResult.responseCode, billingResult.debugMessage)
                }
            }
        }
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is torn down; there is none when the
        // params were refused.
        if (::billingClient.isInitialized) billingClient.endConnection()
        super.onDestroy()
    }

    private fun uploadAppsFlyer(purchase: Purchase) {
        // Sends nothing unless a product lookup has filled skuDetails during this activity's life.
        if (skuDetails != null) {
            val afBundle = Bundle()
            afBundle.putString("price", skuDetails!!.price)
            afBundle.putString("title", skuDetails!!.title)
            afBundle.putString("description", skuDetails!!.description)
            afBundle.putString("priceCurrencyCode", skuDetails!!.priceCurrencyCode)
            afBundle.putString("type", skuDetails!!.type)
            afBundle.putString("payChannel", "google play")
            // Revenue is reported in major currency units, using the same micros conversion as
            // createOrder.
            val afRevenue = skuDetails!!.priceAmountMicros / 1000000.0
            afBundle.putDouble("af_revenue", afRevenue)
            afBundle.putString("af_currency", skuDetails!!.priceCurrencyCode)
            afBundle.putString("af_content_type", skuDetails!!.title)
            afBundle.putString("af_content_id", skuDetails!!.sku)
            afBundle.putString("productId", skuDetails!!.sku)
            afBundle.putString("orderId", purchase.orderId)
            // Concatenating with an empty string turns a missing profile id into the text "null"
            // rather than a null value.
            afBundle.putString("orderNum", purchase.accountIdentifiers?.obfuscatedProfileId + "")
            LogUtil.d(afBundle.toString())
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "af_purchase", afBundle)
        }
    }
}
