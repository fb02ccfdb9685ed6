package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.analytics.BBGAnalytics
import com.draviza.sdk.analytics.util.TraceUtil
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKConfig
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.WebActivity
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * One game area's way of doing the SDK's jobs. DraviZaKotlin loads the subclass that the
 * bbg_game_area setting names; login, pay, other and setUserId are the area's own.
 */
abstract class AreaOperation {

    /**
     * What obtainPromotionStatus and obtainQuestionnaireStatus found, by promotion_type, for the
     * popups.
     */
    private val promotions = HashMap<String, JsonElement>()

    /**
     * Makes the SDK usable, then reports 31 with the client configure and 1, or 2 with the reason.
     * Once the server has answered, the traces stored while it could not be reached are resent.
     */
    open fun init(activity: Activity, sdkParams: SDKParams?) {
        ContextUtil.setContext(activity)
        LogUtil.isOpen = sdkParams?.get(SDKParamKey.BOOL_PURCHASE_DEBUG_ENABLE) == "true"
        BBGAnalytics.initConfig(
            activity,
            sdkParams?.get(SDKParamKey.GAME_VERSION) ?: "",
            sdkParams?.get(SDKParamKey.SDK_Version) ?: "",
            PackageUtil.distributor(activity)
        )
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.initConfig())
            onSuccess {
                val config = Gson().fromJson(it.data, SDKConfig::class.java)
                SharePrefUtil.saveObject(activity, SharePrefUtil.SP_SDK_CONFIG, config)
                SharePrefUtil.saveObject(activity, SharePrefUtil.SP_FAQ_URL, config.faqUrl)
                EventPublisher.instance().publish(SDKEventKey.ON_SDK_CONFIG_INIT, activity, config)
                EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS)
                TraceUtil.multiTransmit()
            }
            onFailed { code, message -> EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, "$message ($code)") }
        }
    }

    abstract fun login(activity: Activity, sdkParams: SDKParams?)

    abstract fun setUserId(userId: String)

    abstract fun pay(activity: Activity, sdkParams: SDKParams)

    abstract fun other(activity: Activity, sdkParams: SDKParams?)

    /**
     * Sends the role to the server and keeps it, e.g. as the role of a feedback.
     */
    fun uploadRole(activity: Activity, sdkParams: SDKParams) {
        val role = SubmitRoleInfo().apply {
            roleId = sdkParams[SDKParamKey.STRING_ROLE_ID] ?: ""
            roleName = sdkParams[SDKParamKey.STRING_ROLE_NAME] ?: ""
            roleLevel = sdkParams[SDKParamKey.STRING_ROLE_LEVEL] ?: ""
            serverId = sdkParams[SDKParamKey.STRING_ZONE_ID] ?: ""
            serverName = sdkParams[SDKParamKey.STRING_ZONE_NAME] ?: ""
        }
        SharePrefUtil.saveObject(activity, SharePrefUtil.SP_ROLE_INFO, role)
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.submitRoleInfo(role))
            onFailed { code, message -> LogUtil.e("upload role failed: $message ($code)") }
        }
    }

    fun logout(activity: Activity, sdkParams: SDKParams?) {
        SharePrefUtil.clearObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        SharePrefUtil.clearObject(activity, SharePrefUtil.SP_ROLE_INFO)
        EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
    }

    /**
     * The area adds its own loggers; AppsFlyer gets the event only when the caller asks.
     */
    open fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAppsflyer: Boolean) {
        if (isContainsAppsflyer) {
            AppsFlyerLib.getInstance().logEvent(activity, eventName, bundle.keySet().associateWith { bundle.get(it) })
        }
    }

    open fun exit() {
        LogUtil.isOpen = false
    }

    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams) {
        obtainStatus(sdkParams, SDKEventKey.ON_SDK_SHOW_PROMOTION, SDKEventKey.ON_SDK_HIDE_PROMOTION)
    }

    fun popupPromotion(activity: Activity, sdkParams: SDKParams) {
        popup(activity, sdkParams, SDKEventKey.ON_SDK_HIDE_PROMOTION)
    }

    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams) {
        obtainStatus(sdkParams, SDKEventKey.ON_SDK_SHOW_QUESTIONNAIRE, SDKEventKey.ON_SDK_HIDE_QUESTIONNAIRE)
    }

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams) {
        popup(activity, sdkParams, SDKEventKey.ON_SDK_HIDE_QUESTIONNAIRE)
    }

    /**
     * Publishes showEvent with the first activity of the promotion_type that the server holds, or
     * hideEvent when it holds none.
     */
    private fun obtainStatus(sdkParams: SDKParams, showEvent: Int, hideEvent: Int) {
        val type = sdkParams[SDKParamKey.PROMOTION_TYPE] ?: return
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.obtainStatus(type))
            onSuccess {
                val found = it.data.get("array")?.asJsonArray?.firstOrNull()
                if (found == null) {
                    promotions.remove(type)
                    EventPublisher.instance().publish(hideEvent)
                } else {
                    promotions[type] = found
                    EventPublisher.instance().publish(showEvent, found.toString())
                }
            }
            onFailed { _, _ -> EventPublisher.instance().publish(hideEvent) }
        }
    }

    /**
     * Opens the found activity's page in WebActivity, or publishes hideEvent when none was found.
     */
    private fun popup(activity: Activity, sdkParams: SDKParams, hideEvent: Int) {
        val found = promotions[sdkParams[SDKParamKey.PROMOTION_TYPE]]
        if (found == null) {
            EventPublisher.instance().publish(hideEvent)
            return
        }
        sdkParams[SDKParamKey.STRING_WEB_URL] = HttpHeader.baseUrl
        sdkParams[SDKParamKey.STRING_WEB_JSON] = found.toString()
        (SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_ACCESS_TOKEN) as? String)?.let {
            sdkParams[SharePrefUtil.SP_CURRENT_ACCESS_TOKEN] = it
        }
        activity.startActivity(Intent(activity, WebActivity::class.java).putExtra(SDKParamKey.SDK_PARAMS, sdkParams))
    }
}
