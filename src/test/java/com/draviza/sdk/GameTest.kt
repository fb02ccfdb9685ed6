package com.draviza.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKConfig
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.user.Tw2LoginActivity
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the tests share: the game server stand-in on the port that the bbg_server_ip setting names,
 * up while a test runs, a game activity that registers a receiver as a game does, and the SDK events
 * that reach it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    companion object {
        val server: GameServer by lazy {
            GameServer(URI(PackageUtil.serverUrl(RuntimeEnvironment.getApplication())).port)
        }
    }

    lateinit var game: FragmentActivity
    val events = Events()

    @Before
    fun startGame() {
        server.start()
        HttpHeader.accessToken = null
        // Each test is a new game session, on a clock that starts again: the double-tap guard
        // forgets the last test's tap.
        UIUtils::class.java.getDeclaredField("lastClick").apply { isAccessible = true }.setLong(UIUtils, -1000L)
        // What the system does when the game starts: the libraries' init providers run.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.draviza.sdk.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.draviza.sdk.firebaseinitprovider")
        game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Robolectric's device has no Android id; a phone always has one.
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c27e1d04b68")
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(events)
    }

    @After
    fun stopGame() {
        events.detach()
        server.stop()
    }

    fun params(vararg pairs: Pair<String, String>) = SDKParams().apply { putAll(pairs) }

    fun initSdk() {
        DraviZaSdk.defaultSdk().initSdk(game, params(SDKParamKey.GAME_VERSION to "1.0.1"))
        waitFor { events.has(1) }
    }

    /**
     * Runs the main looper, with time passing, until the condition holds; the server answers on
     * other threads. Then the player takes a second before the next tap.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                return
            }
            Thread.sleep(10)
        }
        fail("timed out; events so far: ${events.received}")
    }

    /**
     * Starts the activity that `from` asked for, as the system would.
     */
    fun <T : Activity> started(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun storedUser() = SharePrefUtil.readObject(game, SharePrefUtil.SP_CURRENT_LOGIN_USER) as CurrentLoginUser?

    /**
     * A new player logs in as a guest through the login screen: agrees to the privacy terms, taps
     * guest and confirms.
     */
    fun guestLogin(): CurrentLoginUser {
        initSdk()
        DraviZaSdk.defaultSdk().login(game, params())
        val login = started(game, Tw2LoginActivity::class.java)
        // The privacy terms show until the player has agreed once.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) {
            clickInDialog(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm)
        }
        login.findViewById<View>(com.draviza.sdk.area.tw.R.id.bbg_layout_account_btn_guest).performClick()
        clickInDialog(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm)
        waitFor { login.isFinishing }
        return storedUser()!!
    }

    /**
     * Records the events a game gets, each with its arguments.
     */
    class Events : SDKEventReceiver() {
        val received = CopyOnWriteArrayList<Pair<Int, List<Any?>>>()

        fun has(event: Int) = received.any { it.first == event }

        fun args(event: Int) = received.last { it.first == event }.second

        fun ids() = received.map { it.first }

        private fun add(event: Int, vararg args: Any?) {
            received.add(event to args.toList())
        }

        @Subscribe(event = 1) fun initSuccess() = add(1)
        @Subscribe(event = 2) fun initFailed(reason: String) = add(2, reason)
        @Subscribe(event = 4) fun loginSuccess(token: String) = add(4, token)
        @Subscribe(event = 7) fun paySuccess() = add(7)
        @Subscribe(event = 8) fun payCancel() = add(8)
        @Subscribe(event = 9) fun payFailed(code: Int, message: String) = add(9, code, message)
        @Subscribe(event = 13) fun logout() = add(13)
        @Subscribe(event = 31) fun config(activity: Activity, config: SDKConfig) = add(31, activity, config)
        @Subscribe(event = 35) fun inAppMessage(params: HashMap<*, *>) = add(35, params)
        @Subscribe(event = 42) fun shareSuccess() = add(42)
        @Subscribe(event = 43) fun shareFailed(reason: String) = add(43, reason)
        @Subscribe(event = 61) fun bindSuccess(type: String) = add(61, type)
        @Subscribe(event = 62) fun bindFailed(message: String) = add(62, message)
        @Subscribe(event = 63) fun unbindSuccess(type: String) = add(63, type)
        @Subscribe(event = 64) fun unbindFailed(message: String) = add(64, message)
        @Subscribe(event = 71) fun bindingStatus() = add(71)
        @Subscribe(event = 72) fun bindingStatusFailed(message: String) = add(72, message)
        @Subscribe(event = 1001) fun log(activity: Activity, name: String, bundle: Bundle) = add(1001, name, bundle)
        @Subscribe(event = 1002) fun userId(id: String) = add(1002, id)
        @Subscribe(event = 2001) fun showQuestionnaire(activity: String) = add(2001, activity)
        @Subscribe(event = 2002) fun hideQuestionnaire() = add(2002)
        @Subscribe(event = 2003) fun showPromotion(activity: String) = add(2003, activity)
        @Subscribe(event = 2004) fun hidePromotion() = add(2004)
    }
}
