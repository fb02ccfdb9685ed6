/*
 * Tests the Tw2BindActivity account centre opened by openAccountCenter: a guest binding a phone, a
 * Facebook bind the server refuses, and switching accounts. openCentre waits for event 71 before
 * returning, so the tests read the centre's texts and buttons only after that event.
 */
package com.draviza.sdk.user

import com.draviza.sdk.GameTest
import android.view.View
import android.widget.TextView
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.faq.FaqActivity
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.util.SharePrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountCentreTest : GameTest() {

    private fun openCentre(): Tw2BindActivity {
        DraviZaSdk.defaultSdk().openAccountCenter(game, params())
        val centre = started(game, Tw2BindActivity::class.java)
        waitFor { events.has(71) }
        return centre
    }

    @Test
    fun guestBindsAPhone() {
        val user = guestLogin()
        val centre = openCentre()
        assertEquals("Account ID: ${user.userId}", centre.findViewById<TextView>(R.id.bbg_layout_dialog_account_text).text.toString())
        // A fresh guest has none of the three bound, so each button offers to connect.
        assertEquals(listOf("Connect to Facebook", "Connect to Google", "Connect to Mobile number"), listOf(centre.facebookBtn, centre.googleBtn, centre.phoneBtn).map { it!!.text.toString() })

        centre.phoneBtn!!.performClick()
        val form = ShadowDialog.getLatestDialog()
        assertEquals("Connect to Mobile number", form.findViewById<TextView>(R.id.bbg_layout_title_text).text.toString())
        val mobile = newMobile()
        submitPhoneForm(form, mobile, "abc12345")
        // The bind completes in the background, so the test waits until the phone button's text
        // turns to "Connected".
        waitFor { centre.phoneBtn!!.text.startsWith("Connected") }
        assertFalse(form.isShowing)
        assertEquals(listOf("MOBILE"), events.args(61))
        assertEquals("MOBILE connected successfully.", toastInfo())
        // Only the last four digits of the number show, after four asterisks.
        assertEquals("Connected(****${mobile.takeLast(4)})", centre.phoneBtn!!.text.toString())
    }

    @Test
    fun bindRefusedByTheServerShowsTheFailure() {
        // Another player has logged in with this Facebook account on this device.
        val token = "fb-" + newMobile()
        initSdk()
        DraviZaSdk.defaultSdk().login(game, params())
        val login = started(game, Tw2LoginActivity::class.java)
        clickInDialog(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm)
        tapFacebook(login, token)
        waitFor { login.isFinishing }
        // Logging out before the guest login leaves the Facebook account on the server only.
        DraviZaSdk.defaultSdk().logout(game, params())

        guestLogin()
        val centre = openCentre()
        tapFacebook(centre, token)
        waitFor { events.has(62) }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Binding failed", dialog.findViewById<TextView>(R.id.bbg_layout_title_text).text.toString())
        // The failure dialog shows the server message with its code in brackets, and the button
        // keeps its unbound text.
        assertEquals("account already bound (510018)", dialog.findViewById<TextView>(R.id.bbg_layout_dialog_text).text.toString())
        assertEquals("Connect to Facebook", centre.facebookBtn!!.text.toString())
    }

    @Test
    fun switchAccountLogsOutAndOpensTheLoginScreen() {
        guestLogin()
        DraviZaSdk.defaultSdk().submitRoleData(game, params(SDKParamKey.STRING_ROLE_ID to "r1", SDKParamKey.STRING_ZONE_ID to "s1"))
        // The role data is stored here, so the switch below can be seen to clear it.
        assertNotNull(SharePrefUtil.readObject(game, SharePrefUtil.SP_ROLE_INFO))
        val centre = openCentre()
        centre.findViewById<View>(R.id.bbg_layout_dialog_account_faq).performClick()
        // nextStartedActivity consumes the FAQ start, so the later started() call sees the login
        // screen next.
        assertEquals(FaqActivity::class.java.name, shadowOf(centre).nextStartedActivity.component?.className)

        centre.findViewById<View>(R.id.bbg_layout_dialog_account_switch).performClick()
        assertNull(storedUser())
        assertNull(SharePrefUtil.readObject(game, SharePrefUtil.SP_ROLE_INFO))
        // Switching clears the stored user and the role info, reports event 13, opens
        // Tw2LoginActivity and finishes the centre.
        assertTrue(events.has(13))
        started(centre, Tw2LoginActivity::class.java)
        assertTrue(centre.isFinishing)
    }
}
