/*
 * Holds the phone-number helpers shared by the user tests, and tests the phone dialogs of the
 * login screen. The Dialog extensions tap, type and pick an area code as a player would, idling
 * the main looper so posted work runs. submitPhoneForm fills a whole form with the code the test
 * server recorded. PhoneLoginTest registers a number, fails with a wrong password and then logs
 * in, and it checks the input tips in the order the dialogs raise them.
 */
package com.draviza.sdk.user

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.area.tw.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A phone number no other test uses, so tests sharing the server stay apart. */
fun newMobile() = "09" + (10000000..99999999).random()

/**
 * Runs all tasks queued on the main looper, so the effects of a click that posts work are in place
 * when the caller goes on.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Dialog.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Opens the area-code list and picks one entry, as a player does. */
fun Dialog.pickArea(code: String) {
    tap(R.id.region_code_selector)
    // The area list is read from the application's latest popup window; the entry is found by its
    // adapter item equal to the code text, and first throws if none matches.
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == code }, 0)
    idle()
}

/** The text of the latest custom-view toast (showToastInfo). */
fun toastInfo() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tx_inheritance_toast).text.toString()

/**
 * Only a ProgressDialog that is still showing counts, so a dismissed spinner does not.
 */
fun loadingShown() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

/**
 * Fills Tw2PhoneRegister's form: area +886, the number, the code the server sent for it, the
 * password twice and the agreement box, then submits.
 */
fun GameTest.submitPhoneForm(form: Dialog, mobile: String, password: String) {
    form.pickArea("+886")
    form.type(R.id.phone_edit_text, mobile)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    form.tap(R.id.get_phone_verify_code_btn)
    // waitFor polls until the test server holds a code for area 886 and this number, and that code
    // is typed in next.
    waitFor { GameTest.server.verifyCode("886", mobile) != null }
    form.type(R.id.verify_code_edit_text, GameTest.server.verifyCode("886", mobile))
    form.type(R.id.password_edit_text, password)
    form.type(R.id.password_confirm_edit_text, password)
    form.findViewById<CheckBox>(R.id.agreement_check_box).isChecked = true
    form.tap(R.id.bbg_layout_dialog_btn_confirm)
}

class PhoneLoginTest : GameTest() {

    /** The login screen's phone dialog. */
    private fun openPhoneLogin(): Pair<Tw2LoginActivity, Dialog> {
        // Starts the SDK, opens the login screen, confirms its first dialog and taps the phone
        // button; the latest dialog is then the phone login.
        initSdk()
        DraviZaSdk.defaultSdk().login(game, params())
        val login = started(game, Tw2LoginActivity::class.java)
        clickInDialog(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm)
        login.findViewById<View>(R.id.bbg_layout_account_btn_phone).performClick()
        idle()
        return login to ShadowDialog.getLatestDialog()
    }

    @Test
    fun registerThenLogInWithThePhone() {
        val (login, phone) = openPhoneLogin()
        val mobile = newMobile()
        phone.tap(R.id.bbg_layout_dialog_btn_register)
        val register = ShadowDialog.getLatestDialog()
        assertEquals("Register", register.findViewById<TextView>(R.id.bbg_layout_title_text).text)
        submitPhoneForm(register, mobile, "abc12345")
        waitFor { !register.isShowing }
        assertEquals("Register successful", toastInfo())

        phone.pickArea("+886")
        phone.type(R.id.phone_edit_text, mobile)
        phone.type(R.id.password_edit_text, "abc12346")
        phone.tap(R.id.bbg_layout_dialog_btn_confirm)
        // A wrong password shows the server message, gives no event 4, leaves no loading dialog
        // showing and keeps the phone dialog open.
        waitFor { ShadowToast.getTextOfLatestToast() == "wrong account or password (2)" }
        assertFalse(events.has(4))
        assertFalse(loadingShown())
        assertTrue(phone.isShowing)

        phone.type(R.id.password_edit_text, "abc12345")
        phone.tap(R.id.bbg_layout_dialog_btn_confirm)
        // With the right password the login screen finishes, and the stored user holds the
        // registered number.
        waitFor { login.isFinishing }
        assertFalse(phone.isShowing)
        assertEquals("Mobile number connected successfully.", toastInfo())
        assertEquals(mobile, storedUser()!!.mobile)
        assertEquals(storedUser()!!.accessToken, events.args(4)[0])
    }

    @Test
    fun phoneDialogsCheckTheirInput() {
        val (_, phone) = openPhoneLogin()
        fun submitShows(dialog: Dialog, tip: Int) {
            dialog.tap(R.id.bbg_layout_dialog_btn_confirm)
            assertEquals(game.getString(tip), ShadowToast.getTextOfLatestToast())
        }
        // The tips come one at a time in the dialog's order: number, then area code, then
        // password; each fix brings up the next tip.
        submitShows(phone, R.string.bbg_tips_phone_num_can_not_empty)
        phone.type(R.id.phone_edit_text, newMobile())
        submitShows(phone, R.string.bbg_tips_phone_area_code_select)
        phone.pickArea("+852")
        submitShows(phone, R.string.bbg_tips_password_can_not_empty)

        phone.tap(R.id.bbg_layout_dialog_btn_register)
        val register = ShadowDialog.getLatestDialog()
        register.pickArea("+852")
        register.type(R.id.phone_edit_text, newMobile())
        submitShows(register, R.string.bbg_tips_verify_code_can_not_empty)
        register.type(R.id.verify_code_edit_text, "123456")
        // With a code typed in, the rows check a seven-character password, a mismatched
        // confirmation and a password of digits only, and finally, with valid passwords, the
        // unchecked agreement box.
        for ((password, confirm, tip) in listOf(
            Triple("abc1234", "abc1234", R.string.bbg_tips_password_format_error),
            Triple("abc12345", "abc12346", R.string.bbg_tips_confirm_password_different),
            Triple("12345678", "12345678", R.string.bbg_tips_password_format_wrong),
            Triple("abc12345", "abc12345", R.string.bbg_tips_read_protocol))) {
            register.type(R.id.password_edit_text, password)
            register.type(R.id.password_confirm_edit_text, confirm)
            submitShows(register, tip)
        }
        // After all these tips no loading dialog is showing and the register form stays open.
        assertFalse(loadingShown())
        assertTrue(register.isShowing)
    }
}
