/*
 * Gives the game one entry point that forwards each call to a single region-specific
 * AreaOperation, chosen from a string resource when initSdk runs. Call initSdk first: until it
 * succeeds, areaOperation is null and every forwarding method does nothing without any error.
 * Login and pay only proceed when UIUtils.isOneClick returns true. Customer service and sharing
 * start activities by class name and do not use areaOperation. The promotion and questionnaire
 * calls write a type tag into the caller's params before forwarding them.
 */
package com.draviza.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.draviza.sdk.area.AreaOperation
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil

object DraviZaKotlin {

    /**
     * Only initSdk assigns this. It stays null if loading or instantiation fails.
     */
    private var areaOperation: AreaOperation? = null

    fun initSdk(activity: Activity, sdkParams: SDKParams?){
        // Any failure is caught and published as ON_INIT_FAILED with the exception message. This
        // covers a missing resource (getStringId returns 0, so getString throws), an unknown
        // class, a failed cast, or an exception from init. If only init throws, areaOperation is
        // already assigned.
        try {
            // The area resource string selects which AreaOperation implementation to load
            val bbgArea = activity.getString(getStringId(activity, "bbg_game_area"))
            // For example "jp" resolves to com.draviza.sdk.area.JpAreaOperation. Any value not
            // listed, including an unexpected one, falls back to KrAreaOperation.
            val operationName = "com.draviza.sdk.area." + when (bbgArea) {
                "ht" -> "Tw2AreaOperation"
                "htHuawei" -> "TwHuaweiAreaOperation"
                "jp" -> "JpAreaOperation"
                "en" -> "En2AreaOperation"
                "cn" -> "CnAreaOperation"
                "vn" -> "VnAreaOperation"
                else -> "KrAreaOperation"
            }
            // Reflection needs a public no-argument constructor. A class that is not an
            // AreaOperation fails the cast with ClassCastException.
            areaOperation = Class.forName(operationName).newInstance() as AreaOperation
            areaOperation?.init(activity, sdkParams)
        } catch (e: Exception) {
            EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, e.message)
        }
    }

    fun login(activity: Activity, sdkParams: SDKParams?) {
        // When isOneClick returns false, the login call is dropped and nothing is reported back.
        if(UIUtils.isOneClick()) {
            areaOperation?.login(activity, sdkParams)
        }
    }

    fun setUserId(userId: String) {
        areaOperation?.setUserId(userId)
    }

    fun submitRoleData(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.uploadRole(activity, sdkParams)
    }

    fun pay( activity: Activity, sdkParams: SDKParams) {
        if(UIUtils.isOneClick()) {
            areaOperation?.pay(activity, sdkParams)
        }
    }

    fun logout(activity: Activity, sdkParams: SDKParams?) {
        areaOperation?.logout(activity, sdkParams)
    }

    fun openCustomerService(activity: Activity, sdkParams: SDKParams?) {
        val intent = Intent()
        // The activity is started by name, so this works even before initSdk. The params travel as
        // an intent extra.
        intent.setClassName(activity, "com.draviza.sdk.faq.FaqActivity")
        intent.putExtra(SDKParamKey.SDK_PARAMS, sdkParams)
        activity.startActivity(intent)
    }

    fun openAccountCenter(activity: Activity, sdkParams: SDKParams?) {
        // openAccountCenter, popupWindows and inheritance all call other(), so the area
        // implementation must tell them apart from the params alone.
        areaOperation?.other(activity, sdkParams)
    }

    fun popupWindows(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)
    }

    fun inheritance(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)
    }

    fun share(activity: Activity, sdkParams: SDKParams) {
        val intent = Intent()
        intent.setClassName(activity, "com.draviza.sdk.BbgSocialActivity")
        intent.putExtra(SDKParamKey.SDK_PARAMS, sdkParams)
        activity.startActivity(intent)
    }

    fun addLogEvent(activity: Activity, eventName: String, bundle: Bundle, isContainsAppsflyer: Boolean) {
        areaOperation?.eventLog(activity, eventName, bundle, isContainsAppsflyer)
    }

    fun exit() {
        areaOperation?.exit()
    }

    fun sendSdkEvent(eventID: Int, params: Array<Any>) {
        // The spread operator passes the array elements as individual vararg arguments.
        EventPublisher.instance().publish(eventID, *params)
    }

    fun getUniqueId(activity: Activity): String {
        // Returns an empty string when no device id has been set on HttpHeader.
        return HttpHeader.devUniqueId ?: ""
    }

    fun getCurrentUserType(activity: Activity): String {
        var result = ""
        // Returns an empty string when nothing is stored or when the stored object is not a
        // CurrentLoginUser.
        val storedUser = SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if(storedUser is CurrentLoginUser) {
            result =  storedUser.openType.toString()
        }
        return result
    }

    fun getStringId(context: Context, name: String): Int {
        // Returns 0 when the package has no string resource with this name.
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams) {
        // This writes into the caller's params map, so the type tag stays in it after the call
        // returns.
        sdkParams[SDKParamKey.PROMOTION_TYPE] = "promotion"
        areaOperation?.obtainPromotionStatus(activity, sdkParams)
    }

    fun popupPromotion(activity: Activity, sdkParams: SDKParams) {
        sdkParams[SDKParamKey.PROMOTION_TYPE] = "promotion"
        areaOperation?.popupPromotion(activity, sdkParams)
    }

    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams) {
        sdkParams[SDKParamKey.PROMOTION_TYPE] = "questionnaire"
        areaOperation?.obtainQuestionnaireStatus(activity, sdkParams)
    }

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams) {
        sdkParams[SDKParamKey.PROMOTION_TYPE] = "questionnaire"
        areaOperation?.popupQuestionnaire(activity, sdkParams)
    }

}
