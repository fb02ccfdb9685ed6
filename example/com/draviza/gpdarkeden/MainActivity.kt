package com.draviza.gpdarkeden

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.DraviZaSdk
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
        @Subscribe(event = 1) fun onInit() = show(1, "init succeeded")
        @Subscribe(event = 2) fun onInitFailed(reason: String) = show(2, "init failed: $reason")
        @Subscribe(event = 31) fun onConfigure(activity: android.app.Activity, config: SDKConfig) =
            show(31, "client configure, float window ${if (config.isWindowEnable) "on" else "off"}")
        @Subscribe(event = 1002) fun onUserId(userId: String) = show(1002, "user id $userId")
        @Subscribe(event = 4) fun onLogin(token: String) = show(4, "logged in, token $token")
        @Subscribe(event = 7) fun onPaid() = show(7, "paid")
        @Subscribe(event = 8) fun onPayCancelled() = show(8, "pay cancelled")
        @Subscribe(event = 9) fun onPayFailed(code: Int, message: String) = show(9, "pay failed ($code) $message")
        @Subscribe(event = 71) fun onBindingStatus() = show(71, "account centre has the binding status")
        @Subscribe(event = 13) fun onLogout() = show(13, "logged out")
    }

    private fun show(event: Int, text: String) = println("[game] event $event: $text")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver)
        DraviZaSdk.defaultSdk().initSdk(this, SDKParams().apply {
            put(SDKParamKey.GAME_VERSION, BuildConfig.VERSION_NAME)
            put(SDKParamKey.SDK_Version, BuildConfig.VERSION_CODE.toString())
        })
    }

    fun login() = DraviZaSdk.defaultSdk().login(this, SDKParams())

    fun enterWorld() = DraviZaSdk.defaultSdk().submitRoleData(this, role())

    fun buyGems() = DraviZaSdk.defaultSdk().pay(this, role().apply {
        put(SDKParamKey.CP_ORDER_ID, "${BuildConfig.FLAVOR}-${System.currentTimeMillis()}")
        put(SDKParamKey.PRODUCT_ID, "${BuildConfig.APPLICATION_ID}.gems100")
        put(SDKParamKey.NOTIFY_URL, "https://game.example/pay/notify")
        put(SDKParamKey.CALLBACK_INFO, "gems100")
    })

    fun openAccount() = DraviZaSdk.defaultSdk().openAccountCenter(this, SDKParams())

    fun openSupport() = DraviZaSdk.defaultSdk().openCustomerService(this, role())

    fun logout() = DraviZaSdk.defaultSdk().logout(this, SDKParams())

    private fun role() = SDKParams().apply {
        put(SDKParamKey.STRING_ROLE_ID, "slayer-1")
        put(SDKParamKey.STRING_ROLE_NAME, "Vadamir")
        put(SDKParamKey.STRING_ROLE_LEVEL, "12")
        put(SDKParamKey.STRING_ZONE_ID, "1")
        put(SDKParamKey.STRING_ZONE_NAME, "Bathory")
    }
}
