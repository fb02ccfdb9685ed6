/*
 * Carries out the same area-specific operations as its sibling class, and also drives a floating
 * window through SDK events. init fills the shared device id from the advertising id when it is
 * missing. It then registers an event receiver that builds a FloatWindow when the SDK config
 * enables it, and shows, hides or removes that window on login, logout and explicit window events;
 * the base init runs last. login, pay and other start their screens with the caller's SDKParams as
 * an extra. exit removes the window and detaches the receiver before the base exit runs. eventLog
 * reports to the base logger, to Facebook app events and, when Play services are available, to
 * Firebase.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKConfig
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.ui.FloatWindow
import com.draviza.sdk.user.BBGAccountActivity
import com.draviza.sdk.user.TwLoginActivity
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.math.BigDecimal
import java.util.Currency

open class TwAreaOperation : AreaOperation() {

    private var sdkEventReceiver: SDKEventReceiver? = null

    @Throws(PackageManager.NameNotFoundException::class)
    override fun init(activity: Activity, sdkParams: SDKParams?) {
        // The advertising id is fetched only when no device id is stored, and the callback writes
        // it into the shared HttpHeader state.
        if (HttpHeader.devUniqueId.isNullOrEmpty()) {
            AdsIdentifier.getAdid(activity) {
                HttpHeader.devUniqueId = it
            }
        }
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(object : SDKEventReceiver() {
            // The init block stores the receiver in sdkEventReceiver while it is being
            // constructed, so that exit can later publish the removal event and detach this same
            // object.
            init { sdkEventReceiver = this }
            // Float window state driven by SDK events
            var floatWindow: FloatWindow? = null

            @Subscribe(event = SDKEventKey.ON_SDK_CONFIG_INIT)
            fun onFloatWindowInit(activity: Activity, config: SDKConfig) {
                // A disabled config leaves floatWindow untouched, and while it is null every other
                // handler does nothing. An older window is removed before a new one replaces it,
                // so each receiver holds at most one window.
                if (config.isWindowEnable) {
                    floatWindow?.remove()
                    floatWindow = FloatWindow(activity, config)
                }
            }

            @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
            fun onSdkLoginSuccess(token: String) {
                floatWindow?.show()
            }

            @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
            fun onSdkLogoutSuccess() {
                floatWindow?.hidden()
            }

            @Subscribe(event = SDKEventKey.ON_SHOW_FLOAT_WINDOW)
            fun showFloatWindow() {
                floatWindow?.show()
            }

            @Subscribe(event = SDKEventKey.ON_HIDDEN_FLOAT_WINDOW)
            fun hiddenFloatWindow() {
                floatWindow?.hidden()
            }

            @Subscribe(event = SDKEventKey.ON_REMOVE_FLOAT_WINDOW)
            fun removeFloatWindow() {
                floatWindow?.remove()
            }
        })
        super.init(activity, sdkParams)
    }

    override fun login(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(Intent(activity, TwLoginActivity::class.java).putExtra(SDKParamKey.SDK_PARAMS, sdkParams))
    }

    override fun pay(activity: Activity, sdkParams: SDKParams) {
        val intent = Intent()
        intent.setClass(activity, GooglePayActivity::class.java)
        intent.putExtra(SDKParamKey.SDK_PARAMS, sdkParams)
        activity.startActivity(intent)
    }

    override fun other(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(Intent(activity, BBGAccountActivity::class.java).putExtra(SDKParamKey.SDK_PARAMS, sdkParams))
    }

    override fun exit() {
        // The remove event is published while the receiver is still attached, and the receiver is
        // detached afterwards. If init never registered a receiver, only super.exit runs.
        sdkEventReceiver?.let {
            EventPublisher.instance().publish(SDKEventKey.ON_REMOVE_FLOAT_WINDOW)
            it.detach()
        }
        super.exit()
    }

    override fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAppsflyer: Boolean) {
        super.eventLog(activity, eventName, bundle, isContainsAppsflyer)
        val event = EventName().setName(eventName)
        // Purchases use logPurchase with af_revenue, which is 0.0 when absent, and af_currency,
        // which Currency.getInstance rejects when it is null or not a known currency code.
        if (eventName == "af_purchase") {
            AppEventsLogger.newLogger(activity)
                .logPurchase(BigDecimal.valueOf(bundle.getDouble("af_revenue")),
                    Currency.getInstance(bundle.getString("af_currency")))
        } else {
            AppEventsLogger.newLogger(activity).logEvent(event.appEventName, bundle)
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity).logEvent(event.firebaseName, bundle)
        }
    }

    override fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }
}
