package com.draviza.gpdarkeden

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.draviza.sdk.area.base.R as BaseR
import com.draviza.sdk.area.tw.R as TwR
import com.draviza.sdk.faq.FaqActivity
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.user.Tw2BindActivity
import com.draviza.sdk.user.Tw2LoginActivity
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import gameserver.GameServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the game server stand-in on the port the bbg_server_ip setting names, then plays the
 * example game under Robolectric, which stands in for the phone: the player logs in as a guest,
 * enters the world, buys gems (the store here is unpaid), looks at the account centre and
 * customer service, and logs out.
 */
fun main() {
    val server = GameServer(18080).start()
    println("game server stand-in listening on ${server.url()}")
    val result = JUnitCore.runClasses(Player::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Player {

    @Test
    fun play() {
        // The phone at start: its Android id, and the libraries' init providers.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.draviza.sdk.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.draviza.sdk.firebaseinitprovider")
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9c1e2f7a05b3d846")
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pass(5)

        game.login()
        val login = opened(game, Tw2LoginActivity::class.java)
        tapInDialog(BaseR.id.bbg_layout_dialog_btn_confirm)
        login.findViewById<View>(TwR.id.bbg_layout_account_btn_guest).performClick()
        tapInDialog(BaseR.id.bbg_layout_dialog_btn_confirm)
        pass(5)

        game.enterWorld()
        game.buyGems()
        opened(game, GooglePayActivity::class.java)
        pass(3)

        game.openAccount()
        opened(game, Tw2BindActivity::class.java).finish()
        game.openSupport()
        opened(game, FaqActivity::class.java).finish()
        pass(3)

        game.logout()
        pass(1)
    }

    /**
     * Lets the given seconds pass, in steps, while the server answers on other threads.
     */
    private fun pass(seconds: Int) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun <T : Activity> opened(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    private fun tapInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        pass(1)
    }
}
