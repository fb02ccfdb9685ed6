/*
 * Registers the receiver before starting init, so it is in place when init publishes its result,
 * then offers one public method per game button. enterWorld, buyGems and openSupport build their
 * params from role(), and buyGems adds the order fields to that same map. The other calls pass an
 * empty SDKParams.
 */
package com.draviza.gpdarkeden

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.model.SDKConfig
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams

/**
 * The game's part: it starts the SDK, calls it when the player taps the game's buttons, and prints
 * each SDK event it gets.
 */
class MainActivity : AppCompatActivity() {

    private val receiver = object : SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
        fun onInit() = show(SDKEventKey.ON_INIT_SUCCESS, "init succeeded")
        @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
        fun onInitFailed(reason: String) = show(SDKEventKey.ON_INIT_FAILED, "init failed: $reason")
        @Subscribe(event = SDKEventKey.ON_SDK_CONFIG_INIT)
        fun onConfigure(activity: android.app.Activity, config: SDKConfig) =
            show(SDKEventKey.ON_SDK_CONFIG_INIT, "client configure, float window ${if (config.isWindowEnable) "on" else "off"}")
        @Subscribe(event = SDKEventKey.ON_SDK_FIREBASE_USER_ID)
        fun onUserId(userId: String) = show(SDKEventKey.ON_SDK_FIREBASE_USER_ID, "user id $userId")
        @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
        fun onLogin(token: String) = show(SDKEventKey.ON_LOGIN_SUCCESS, "logged in, token $token")
        @Subscribe(event = SDKEventKey.ON_PAY_SUCCESS)
        fun onPaid() = show(SDKEventKey.ON_PAY_SUCCESS, "paid")
        @Subscribe(event = SDKEventKey.ON_PAY_CANCEL)
        fun onPayCancelled() = show(SDKEventKey.ON_PAY_CANCEL, "pay cancelled")
        @Subscribe(event = SDKEventKey.ON_PAY_FAIL)
        fun onPayFailed(code: Int, message: String) = show(SDKEventKey.ON_PAY_FAIL, "pay failed ($code) $message")
        @Subscribe(event = SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS)
        fun onBindingStatus() = show(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS, "account centre has the binding status")
        @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
        fun onLogout() = show(SDKEventKey.ON_LOGOUT_SUCCESS, "logged out")
    }

    /**
     * The event is printed as its integer id, so under Player the console shows numbers, not key
     * names.
     */
    private fun show(event: Int, text: String) = println("[game] event $event: $text")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering first means no init event is published before a handler exists.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver)
        DraviZaSdk.defaultSdk().initSdk(this, SDKParams().apply {
            // AreaOperation.init reads these two keys and passes them to BBGAnalytics.initConfig,
            // with "" when either is absent.
            put(SDKParamKey.GAME_VERSION, BuildConfig.VERSION_NAME)
            put(SDKParamKey.SDK_Version, BuildConfig.VERSION_CODE.toString())
        })
    }

    fun login() = DraviZaSdk.defaultSdk().login(this, SDKParams())

    fun enterWorld() = DraviZaSdk.defaultSdk().submitRoleData(this, role())

    fun buyGems() = DraviZaSdk.defaultSdk().pay(this, role().apply {
        // Order id is the flavor plus the current millis, e.g. flavor "demo" at 5000 ms gives
        // "demo-5000"; two taps in the same millisecond share an id.
        put(SDKParamKey.CP_ORDER_ID, "${BuildConfig.FLAVOR}-${System.currentTimeMillis()}")
        put(SDKParamKey.PRODUCT_ID, "${BuildConfig.APPLICATION_ID}.gems100")
        put(SDKParamKey.NOTIFY_URL, "https://game.example/pay/notify")
        put(SDKParamKey.CALLBACK_INFO, "gems100")
    })

    fun openAccount() = DraviZaSdk.defaultSdk().openAccountCenter(this, SDKParams())

    fun openSupport() = DraviZaSdk.defaultSdk().openCustomerService(this, role())

    fun logout() = DraviZaSdk.defaultSdk().logout(this, SDKParams())

    /**
     * A new map each call, so keys that buyGems adds never reach submitRoleData or
     * openCustomerService.
     */
    private fun role() = SDKParams().apply {
        put(SDKParamKey.STRING_ROLE_ID, "slayer-1")
        put(SDKParamKey.STRING_ROLE_NAME, "Vadamir")
        put(SDKParamKey.STRING_ROLE_LEVEL, "12")
        put(SDKParamKey.STRING_ZONE_ID, "1")
        put(SDKParamKey.STRING_ZONE_NAME, "Bathory")
    }
}
