/*
 * Walks through the DRAVIZA account screens on a TwGameTest. From the account centre a phone and
 * an email are bound and the password is changed, then the account is switched out and the
 * password is reset from the login screen. All the steps share one registered account and the
 * phone bound at the start, to which later codes and the reset are sent, so their order matters.
 * accountAndPasswordChecks covers only the tips shown for bad input.
 */
package com.draviza.sdk.user

import android.view.View
import com.draviza.sdk.area.TwGameTest
import com.draviza.sdk.bbg.R
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The DRAVIZA account screens: account centre, phone and email, password change and reset, and the
 * checks of what the player types.
 */
class BBGAccountTest : TwGameTest() {

    @Test
    fun bindPhoneAndEmailChangePasswordSwitchAndReset() {
        registerAndLogIn()
        tw.other(game, params())
        // The controller is kept so that, after each bind, the test can pause and resume the
        // centre before reading its labels.
        val centre = Robolectric.buildActivity(BBGAccountActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        assertEquals("DRAVIZA ($account)", centre.get().accountTextView.text.toString())
        centre.get().click(R.id.bbg_account_center_phone)
        // The last eight digits of the nanosecond clock, zero-padded, make a number unlikely to
        // repeat between runs; a remainder of 4321 gives 0900004321.
        val phone = "09" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        val bind = started(centre.get(), BBGVerifyPhoneActivity::class.java)
        bind.type(R.id.phone_edit_text, phone)
        enterCode(bind, phone)
        centre.pause().resume()
        assertEquals(centre.get().getString(R.string.bbg_text_change_bind_phone) + "(***" + phone.takeLast(4) + ")",
            centre.get().phoneTextView.text.toString())

        centre.get().click(R.id.bbg_account_center_email)
        val email = started(centre.get(), BBGVerifyPhoneActivity::class.java)
        email.type(R.id.email_edit_text, "$account@example.com")
        enterCode(email, phone)
        centre.pause().resume()
        // The email shows masked: its first character, three asterisks, then the domain.
        assertTrue(centre.get().emailTextView.text.endsWith("(t***@example.com)"))

        centre.get().click(R.id.bbg_account_center_pwd)
        val verify = started(centre.get(), BBGVerifyPhoneActivity::class.java)
        enterCode(verify, phone)
        val change = started(verify, BBGChangePwdActivity::class.java)
        change.type(R.id.old_password_edit_text, "secret12")
        change.type(R.id.new_password_edit_text, "newPass88")
        change.type(R.id.confirm_password_edit_text, "newPass88")
        change.click(R.id.change_password_button)
        waitFor { change.isFinishing }
        // The stored user and the remembered list both hold the MD5 of the new password, not its
        // text.
        assertEquals(Md5Util.getMD5("newPass88"), storedUser()!!.password)
        assertEquals(mapOf(account to Md5Util.getMD5("newPass88")),
            SharePrefUtil.readObject(game, SharePrefUtil.SP_REMEMBER_USER_LIST))

        // The stored account logs in again at once, with the new password.
        events.received.clear()
        tw.login(game, params())
        val again = started(game, TwLoginActivity::class.java)
        waitFor { again.isFinishing }
        // Logging in again with the stored account emits only events 1002 and 4, in that order.
        assertEquals(listOf(1002, 4), events.ids())

        tw.other(game, params())
        val last = started(game, BBGAccountActivity::class.java)
        last.click(R.id.bbg_account_center_switch)
        assertTrue(events.has(13))
        assertNull(storedUser())
        // After the switch, the single float window must become hidden.
        waitFor { floatWindows().single().visibility == View.GONE }

        // Forgot password on the login screen: a code to the bound phone, then log in with the new one.
        val choose = started(last, TwLoginActivity::class.java)
        choose.click(R.id.bbg_login_btn)
        val login = started(choose, BBGLoginActivity::class.java)
        login.click(R.id.find_password_text_view)
        // Going back from the reset screen opens a new BBGLoginActivity, so login2 is a separate
        // instance from login.
        started(login, BBGRetSetPwdActivity::class.java).click(R.id.back_layout)
        val login2 = started(login, BBGLoginActivity::class.java)
        login2.click(R.id.find_password_text_view)
        val reset = started(login2, BBGRetSetPwdActivity::class.java)
        reset.type(R.id.phone_edit_text, phone)
        reset.type(R.id.password_edit_text, "again777")
        reset.type(R.id.confirm_password_edit_text, "again777")
        enterCode(reset, phone)
        // The remembered password is the old one: the login fails and the login screen opens again.
        val back = started(reset, BBGLoginActivity::class.java)
        back.click(R.id.login_button)
        waitFor { back.isFinishing }
        // The toast carries the server message with its code.
        assertEquals("wrong account or password (2)", ShadowToast.getTextOfLatestToast())
        val chooseAgain = started(back, TwLoginActivity::class.java)
        chooseAgain.click(R.id.bbg_login_btn)
        val loginAgain = started(chooseAgain, BBGLoginActivity::class.java)
        loginAgain.type(R.id.password_edit_text, "again777")
        loginAgain.click(R.id.login_button)
        waitFor { loginAgain.isFinishing }
        assertEquals(Md5Util.getMD5("again777"), storedUser()!!.password)
    }

    @Test
    fun accountAndPasswordChecks() {
        val login = Robolectric.buildActivity(BBGLoginActivity::class.java).setup().get()
        // Each row pairs an account and a password with the tip the login button must show: a
        // space in the account, an empty account, an empty password.
        for ((account, password, tip) in listOf(
            Triple("a b", "x", R.string.bbg_tips_text_contains_space),
            Triple("", "x", R.string.bbg_tips_account_format_error),
            Triple("abc", "", R.string.bbg_tips_password_can_not_empty),
        )) {
            login.type(R.id.account_edit_text, account)
            login.type(R.id.password_edit_text, password)
            login.click(R.id.login_button)
            assertEquals(login.getString(tip), ShadowToast.getTextOfLatestToast())
        }
        val change = Robolectric.buildActivity(BBGChangePwdActivity::class.java).setup().get()
        // For a password change, the five-character "abc12" gets the format error, a confirmation
        // one digit off is refused, and eight letters without a digit get the other format tip.
        for ((new, confirm, tip) in listOf(
            Triple("abc12", "abc12", R.string.bbg_tips_password_format_error),
            Triple("abc12345", "abc12346", R.string.bbg_tips_confirm_password_different),
            Triple("abcdefgh", "abcdefgh", R.string.bbg_tips_password_format_wrong),
        )) {
            change.type(R.id.old_password_edit_text, "secret12")
            change.type(R.id.new_password_edit_text, new)
            change.type(R.id.confirm_password_edit_text, confirm)
            change.click(R.id.change_password_button)
            assertEquals(change.getString(tip), ShadowToast.getTextOfLatestToast())
        }
    }
}
