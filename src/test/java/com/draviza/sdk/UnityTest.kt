package com.draviza.sdk

import com.draviza.sdk.event.BaseReceiver
import com.draviza.sdk.pay.GooglePayActivity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class UnityTest : GameTest() {

    @Test
    fun aUnityGamesCallsReachTheSdkAndItsResultsComeBack() {
        val console = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            UnityPlayer.currentActivity = game
            val unity = DraviZaUnity()
            unity.sdkInit("""{"game_version":"1.0.1"}""")
            waitFor { events.has(1) }
            // A broken JSON string gives no params, so this pay has no product.
            unity.sdkPay("""{"product_id":"gem_60"""")
            started(game, GooglePayActivity::class.java)
            waitFor { events.has(9) }
            // Leaving the game unregisters the bridge: what follows is not sent to Unity.
            unity.sdkExitGame("{}")
            DraviZaSdk.defaultSdk().sendSdkEvent(7)
        } finally {
            System.setOut(console)
            reattachSdkReceiver()
        }
        val sent = printed.toString().lines().filter { it.startsWith("UnitySendMessage ") }
        assertEquals(listOf("初始化成功", "支付失败:SDKParam can't be null").map { "UnitySendMessage DraviZaSDK.OnSdkCallback: $it" }, sent)
    }

    /**
     * sdkExitGame also detaches the SDK's own receiver, for the whole sandbox; the tests after this
     * one get it back.
     */
    private fun reattachSdkReceiver() {
        fun field(type: Class<*>, name: String, of: Any?) = type.getDeclaredField(name).apply { isAccessible = true }.get(of)
        val receiver = field(DraviZaSdk::class.java, "sdkEventReceiver", DraviZaSdk.defaultSdk())
        @Suppress("UNCHECKED_CAST")
        val container = field(BaseReceiver::class.java, "mContainer", null) as MutableList<Any?>
        container.add(0, field(BaseReceiver::class.java, "mThisWeakRef", receiver))
    }
}
