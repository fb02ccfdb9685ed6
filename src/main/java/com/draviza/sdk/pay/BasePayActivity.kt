/*
 * Runs one in-app payment as an abstract screen that subclasses complete for a specific store.
 * onCreate reads the caller's parameter map from the launching intent and, if it is valid, hands
 * control to initPay. The subclass then calls createOrder, which gets an order number from the
 * server and passes it to launchPurchase. After the store purchase, the subclass calls
 * verifyPayResult, which uploads the result and, once the server confirms it, calls startConsume.
 * Each outcome ends in payError, payCancle or paySuccess, which dismiss the loading dialog,
 * publish a pay event and finish the activity.
 */
package com.draviza.sdk.pay

import android.os.Bundle
import android.util.Log

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CreateOrderInfo
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog

abstract class BasePayActivity : BaseActivity() {
    /**
     * mNotifyUrl and mCallbackInfo are set only after validation passes, so they are initialized
     * by the time initPay runs.
     */
    lateinit var mCpOrderId: String
    lateinit var mProductId: String
    lateinit var mNotifyUrl: String
    lateinit var mCallbackInfo: String
    var mRoleId = ""
    var mRoleName = ""
    var mServerId = ""
    var mServerName = ""
    var developerMode = false
    var purchaseAppKey = ""
    var isPurchaseFix = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra, or one that is not a HashMap, falls through to the elvis branch and
        // reports PARAM_ERROR.
        intent.getSerializableExtra(SDKParamKey.SDK_PARAMS)?.takeIf {
            it is HashMap<*, *>
        }?.let {
            it as HashMap<*, *>
            mCpOrderId = it[SDKParamKey.CP_ORDER_ID] as String? ?: ""
            mProductId = it[SDKParamKey.PRODUCT_ID] as String? ?: ""
            // The value must equal the String "true"; a Boolean true or any other value leaves the
            // flag false.
            isPurchaseFix = (it[SDKParamKey.PURCHASE_FIX] ?: "") == "true"

            // In fix mode, empty order and product ids are accepted.
            if(!isPurchaseFix && (mCpOrderId.isEmpty() || mProductId.isEmpty())) {
                payError(ResponseCode.PARAM_ERROR, "SDKParam can't be null")
                // Returns from onCreate itself, not just the lambda, so initPay is skipped after
                // payError has already finished the activity.
                return
            }

            mNotifyUrl = it[SDKParamKey.NOTIFY_URL] as String? ?: ""
            mCallbackInfo = it[SDKParamKey.CALLBACK_INFO] as String? ?: ""
            mRoleId = it[SDKParamKey.STRING_ROLE_ID] as String? ?: ""
            mRoleName = it[SDKParamKey.STRING_ROLE_NAME] as String? ?: ""
            mServerId = it[SDKParamKey.STRING_ZONE_ID] as String? ?: ""
            mServerName = it[SDKParamKey.STRING_ZONE_NAME] as String? ?: ""
            developerMode = (it[SDKParamKey.BOOL_PURCHASE_DEBUG_ENABLE] ?: "") == "true"
            purchaseAppKey = it[SDKParamKey.ONESTORE_PUBLIC_KEY] as String? ?: ""

            initPay()
        } ?: payError(ResponseCode.PARAM_ERROR, "SDKParam can't be null")
    }

    abstract fun initPay()

    fun createOrder(currency: String, money: String, payType: String? = null) {
        LoadingDialog.show(this, getString(R.string.bbg_tips_order_creating))
        CommonApiManager.retrofit {
            Log.d("BBGSDK", "CreateOrderRequest payType $payType")
            api = CommonApiManager.service.createOrder(CreateOrderInfo(
                mRoleId,
                mProductId,
                mServerId,
                currency,
                money,
                mNotifyUrl,
                mCallbackInfo,
                payType
            ))
            onSuccess {
                // When isCnArea is true, the whole data payload is used as the order number;
                // otherwise only its orderNum field is used.
                val orderNum = if (isCnArea) {
                    it.data.toString()
                } else {
                    it.data["orderNum"].asString
                }
                if (orderNum == null) {
                    payError(ResponseCode.ORDER_IS_NOT_EXIST, "Create Order Exception")
                    return@onSuccess
                }
                // The subclass takes over from here and must eventually reach verifyPayResult or
                // one of the terminal methods.
                launchPurchase(orderNum)
            }
            onFailed { code, msg -> payError(code, msg) }
        }
    }

    abstract fun launchPurchase(order: String)

    abstract fun startConsume(uploadPayInfo: UploadPayInfo)

    fun verifyPayResult(orderNum: String, uploadPayInfo: UploadPayInfo) {
        LoadingDialog.show(this, getString(R.string.bbg_tips_order_verify))
        CommonApiManager.retrofit {
            api = CommonApiManager.service.uploadPayInfo(orderNum, uploadPayInfo)
            onSuccess {
                // A success response without orderNum is still a failure, and it is reported with
                // the server's own code and desc.
                if (it.data["orderNum"].asString == null) {
                    payError(it.code, it.desc)
                } else {
                    // The purchase is consumed only after the server has accepted the upload.
                    startConsume(uploadPayInfo)
                }
            }
            onFailed { code, msg ->
                showToast(
                    "Error($code):$msg\n${
                        getString(
                            R.string.bbg_tips_order_exception
                        )
                    }"
                )
                payError(code, msg)
            }
        }
    }

    /**
     * Used for every failure path, including server errors, so the caller always receives exactly
     * one ON_PAY_FAIL before the screen closes.
     */
    fun payError(code: Int, message: String) {
        LoadingDialog.dismiss()
        Log.e("BBGSDK", "${localClassName} pay error: $message($code)")
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_FAIL, code, message)
        finish()
    }

    fun payCancle() {
        LoadingDialog.dismiss()
        Log.d("BBGSDK", "${localClassName} pay cancel")
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_CANCEL)
        finish()
    }

    fun paySuccess() {
        LoadingDialog.dismiss()
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_SUCCESS)
        finish()
    }
}
