/*
 * Covers the Tw2LoginActivity login screen: a stored user whose token is refused, and a login
 * through the Facebook button. tapFacebook is shared with the account-centre tests. It clicks the
 * FacebookButton and checks that FacebookActivity started. It then answers through the
 * FacebookLogin2 object held in a static field of ConnectAccount.
 */
package com.draviza.sdk.user

import com.draviza.sdk.GameTest
import android.view.ViewGroup
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.facebook.LoginTypeFacebook2
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.util.SharePrefUtil
import com.facebook.FacebookActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Taps the screen's Facebook button; Facebook's login activity starts, and the test answers for
 * Facebook with this token, as FacebookLogin2's callback would.
 */
fun tapFacebook(screen: android.app.Activity, token: String) {
    val buttons = screen.findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
    (0 until buttons.childCount).map(buttons::getChildAt).first { it is FacebookButton }.performClick()
    assertEquals(FacebookActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    // Reflection reads the field by name, and get(null) works only because the field is static.
    val facebook = ConnectAccount::class.java.getDeclaredField("loginOperation")
        .apply { isAccessible = true }.get(null) as FacebookLogin2
    facebook.returnBack(LoginTypeFacebook2(token))
}

class LoginScreenTest : GameTest() {

    @Test
    fun refusedTokenOpensTheLoginScreen() {
        initSdk()
        // A stored user whose token is "expired" leads to the account-exception tip and the login
        // screen, with no event 4.
        SharePrefUtil.saveObject(game, SharePrefUtil.SP_CURRENT_LOGIN_USER,
            CurrentLoginUser().apply { id = "10001"; userId = id; accessToken = "expired" })
        DraviZaSdk.defaultSdk().login(game, params())
        waitFor { ShadowToast.getTextOfLatestToast() == game.getString(R.string.bbg_tips_account_exception) }
        started(game, Tw2LoginActivity::class.java)
        assertFalse(events.has(4))
    }

    @Test
    fun facebookAnswerLogsIn() {
        initSdk()
        DraviZaSdk.defaultSdk().login(game, params())
        val login = started(game, Tw2LoginActivity::class.java)
        clickInDialog(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm)
        tapFacebook(login, "fb-" + newMobile())
        waitFor { login.isFinishing }
        assertEquals("FACEBOOK connected successfully.", toastInfo())
        assertEquals("FACEBOOK", storedUser()!!.openType)
        // Event 4 carries the access token, the same one that was saved with the stored user.
        assertEquals(storedUser()!!.accessToken, events.args(4)[0])
    }
}
