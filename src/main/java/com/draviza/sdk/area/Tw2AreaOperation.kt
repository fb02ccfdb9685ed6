/*
 * Carries out the SDK's area-specific operations for one region. init fills the shared device id
 * from the advertising id when none is held, fixes the SDK language to Chinese, and then hands
 * over to the base class. pay and other start screens that receive the caller's SDKParams as an
 * intent extra, while login goes to ConnectAccount. eventLog runs the base logging first and then
 * reports the same event to Facebook app events and Firebase Analytics.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.BBGLanguage
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.user.Tw2BindActivity
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

open class Tw2AreaOperation : AreaOperation() {

    private var sdkEventReceiver: SDKEventReceiver? = null

    @Throws(PackageManager.NameNotFoundException::class)
    override fun init(activity: Activity, sdkParams: SDKParams?) {
        // The advertising id is requested only when no device id is held yet, and the callback
        // writes it into the shared HttpHeader state instead of returning it.
        if (HttpHeader.devUniqueId.isNullOrEmpty()) {
            AdsIdentifier.getAdid(activity) {
                HttpHeader.devUniqueId = it
            }
        }
        BBGLanguage.language = Locale.CHINESE
        super.init(activity, sdkParams)
    }

    override fun login(activity: Activity, sdkParams: SDKParams?) {
        ConnectAccount.login(activity)
    }

    override fun pay(activity: Activity, sdkParams: SDKParams) {
        val intent = Intent()
        intent.setClass(activity, GooglePayActivity::class.java)
        intent.putExtra(SDKParamKey.SDK_PARAMS, sdkParams)
        activity.startActivity(intent)
    }

    override fun other(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(Intent(activity, Tw2BindActivity::class.java).putExtra(SDKParamKey.SDK_PARAMS, sdkParams))
    }

    override fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAppsflyer: Boolean) {
        super.eventLog(activity, eventName, bundle, isContainsAppsflyer)
        val event = EventName().setName(eventName)
        // Purchases use logPurchase instead of a named event. af_revenue is read as a double, or
        // 0.0 when it is missing, and Currency.getInstance throws on a null or unknown currency
        // code. For example, 4.99 with USD logs a purchase of 4.99 USD.
        if (eventName == "af_purchase") {
            AppEventsLogger.newLogger(activity)
                    .logPurchase(BigDecimal.valueOf(bundle.getDouble("af_revenue")),
                            Currency.getInstance(bundle.getString("af_currency")))
        } else {
            AppEventsLogger.newLogger(activity).logEvent(event.appEventName, bundle)
        }
        // If Play services do not report SUCCESS, the event reaches only the base logger and
        // Facebook.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity).logEvent(event.firebaseName, bundle)
        }
    }

    override fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }
}
