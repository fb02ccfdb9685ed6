/*
 * Runs the TW area's screens end to end in Robolectric: init with the float window, the login
 * choice screen, account registration and login, guest login, and the float window's menu.
 * TwGameTest gives each test one TwAreaOperation and exits it afterwards. It also supplies helpers
 * to click a view and drain the main looper, to type into or read a field, and to list FloatWindow
 * views on the game's window manager. Another helper enters a verification code that the test
 * server issued. TwFlowTest checks the stored user, the map of remembered accounts, and a stored
 * guest logging in again without any input.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.draviza.sdk.GameTest
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.ui.FloatWindow
import com.draviza.sdk.user.BBGLoginActivity
import com.draviza.sdk.user.BBGRegisterActivity
import com.draviza.sdk.user.BBGVerifyPhoneActivity
import com.draviza.sdk.user.TwLoginActivity
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * What the TW tests share: a game that uses TwAreaOperation, and a player who registers a DRAVIZA
 * account.
 */
abstract class TwGameTest : GameTest() {
    val tw = TwAreaOperation()
    /**
     * The modulo keeps at most eight digits of nanoTime, so names look like "tw12345678" and
     * differ from run to run.
     */
    val account = "tw" + System.nanoTime() % 100000000

    /**
     * Exiting after each test removes the float window, so the next test's floatWindows() starts
     * empty.
     */
    @After
    fun exitTw() = tw.exit()

    /**
     * Init with the window enabled, then a new player registers a DRAVIZA account on the login
     * screen and logs in with it.
     */
    fun registerAndLogIn() {
        server.setConfigure("suspendWindow", JsonObject().apply { addProperty("isWindowEnable", true) })
        tw.init(game, params(SDKParamKey.GAME_VERSION to "1.0.1"))
        waitFor { events.has(1) }
        // Right after init the window exists but stays hidden; it shows only after a login.
        assertEquals(View.GONE, floatWindows().single().visibility)

        tw.login(game, params())
        val choose = started(game, TwLoginActivity::class.java)
        choose.click(R.id.bbg_login_btn)
        val login = started(choose, BBGLoginActivity::class.java)
        login.click(R.id.register_button)
        val register = started(login, BBGRegisterActivity::class.java)
        register.type(R.id.account_edit_text, account)
        register.type(R.id.password_edit_text, "secret12")
        register.type(R.id.confirm_password_edit_text, "secret12")
        register.click(R.id.register_button)
        // The register screen closes itself on success and starts a new BBGLoginActivity with the
        // new account filled in.
        waitFor { register.isFinishing }

        val back = started(register, BBGLoginActivity::class.java)
        assertEquals(account, back.text(R.id.account_edit_text))
        back.click(R.id.login_button)
        waitFor { events.has(4) }
    }

    /**
     * Requests a code for "886" and the phone, waits until the test server has issued it, types it
     * and confirms; the screen must then finish.
     */
    fun enterCode(screen: BBGVerifyPhoneActivity, phone: String) {
        screen.click(R.id.get_verify_code_button)
        waitFor { server.verifyCode("886", phone) != null }
        screen.type(R.id.verify_code_edit_text, server.verifyCode("886", phone))
        screen.click(R.id.confirm_button)
        waitFor { screen.isFinishing }
    }

    fun floatWindows() = Shadow.extract<ShadowWindowManagerImpl>(game.windowManager).views.filterIsInstance<FloatWindow>()

    /**
     * Idling the main looper runs whatever the click posted, so its effects can be asserted right
     * after.
     */
    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/**
 * The float window, and the login screen's account, stored-user and guest logins.
 */
class TwFlowTest : TwGameTest() {

    @Test
    fun registerLogInAndSeeTheFloatWindow() {
        registerAndLogIn()
        val user = storedUser()!!
        assertEquals(OpenType.DRAVIZA, user.openType)
        assertEquals(Md5Util.getMD5("secret12"), user.password)
        // The remembered list maps the account name to the MD5 of its password, the same hash kept
        // on the stored user.
        assertEquals(mapOf(account to Md5Util.getMD5("secret12")),
            SharePrefUtil.readObject(game, SharePrefUtil.SP_REMEMBER_USER_LIST))
        val window = floatWindows().single()
        assertEquals(View.VISIBLE, window.visibility)

        // Its menu opens customer service.
        window.findViewById<View>(R.id.float_button).performClick()
        window.findViewById<View>(R.id.custome_service_btn).performClick()
        // Choosing customer service hides the float window and starts FaqActivity from the game.
        waitFor { window.visibility == View.GONE }
        assertEquals("com.draviza.sdk.faq.FaqActivity", shadowOf(game).nextStartedActivity.component?.className)

        tw.exit()
        assertTrue(floatWindows().isEmpty())
    }

    @Test
    fun guestOnTheTwLoginScreen() {
        tw.login(game, params())
        val choose = started(game, TwLoginActivity::class.java)
        choose.click(R.id.guest_login_btn)
        waitFor { choose.isFinishing }
        val user = storedUser()!!
        assertEquals(OpenType.DEVICE, user.openType)
        // Event 4's first argument is the access token of the guest now stored.
        assertEquals(user.accessToken, events.args(4)[0])

        // The stored guest logs in again at once.
        events.received.clear()
        tw.login(game, params())
        val again = started(game, TwLoginActivity::class.java)
        // No click is made: with a guest already stored, the choice screen finishes by itself and
        // reports the same user.
        waitFor { again.isFinishing }
        assertEquals(user.id, storedUser()!!.id)
        assertEquals(storedUser()!!.accessToken, events.args(4)[0])
    }
}
