/*
 * Account-center screen that shows the stored login user and turns taps on its rows into logout,
 * FAQ, registration or phone/email/password verification screens. onCreate binds the views and
 * makes this activity the one click listener. onResume calls refreshAccount each time the screen
 * comes to the front. refreshAccount sets which blocks are visible, the masked phone and email
 * text, and the isHavePhone and isHaveEmail flags that onClick reads. The float window is hidden
 * on every resume and shown again on destroy.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.SharePrefUtil

class BBGAccountActivity : BaseActivity(), View.OnClickListener {
    /**
     * refreshAccount sets this from the stored mobile of a DRAVIZA account outside the CN area. It
     * decides whether the phone, email and password rows open verification or show a toast.
     */
    private var isHavePhone = true
    /**
     * Set to true by refreshAccount when the stored email is non-empty. While true, the email row
     * shows a "bound" toast instead of opening binding.
     */
    private var isHaveEmail = false
    /**
     * These lateinit views are assigned in onCreate. refreshAccount runs from onResume, which
     * comes after onCreate, so they are set before it reads them.
     */
    lateinit var phoneTextView: TextView
    lateinit var emailTextView: TextView
    lateinit var accountTextView: TextView
    lateinit var logoImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_account_center)
        findViewById<ImageView>(R.id.bbg_account_center_back).setOnClickListener(this)
        phoneTextView = findViewById(R.id.bbg_account_center_phone)
        phoneTextView.setOnClickListener(this)
        emailTextView = findViewById(R.id.bbg_account_center_email)
        emailTextView.setOnClickListener(this)
        accountTextView = findViewById(R.id.bbg_account_center_name)
        logoImageView = findViewById(R.id.bbg_account_center_logo)
        // The password, register, service and switch rows are not kept in fields because only
        // their clicks are handled.
        findViewById<TextView>(R.id.bbg_account_center_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_register_bbg).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service1).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service2).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_switch).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the tap does nothing.
        when (v?.id) {
            R.id.bbg_account_center_switch -> {
                // The saved user and role are cleared first, then the logout event is published,
                // then the login screen opens. finish() removes this screen so Back cannot return
                // to a logged-out account center.
                SharePrefUtil.clearObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
                SharePrefUtil.clearObject(this, SharePrefUtil.SP_ROLE_INFO)
                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
                // The target is named by a string, so it must match a declared activity, otherwise
                // startActivity throws ActivityNotFoundException.
                startActivity(Intent().setClassName(this, "com.draviza.sdk.user.TwLoginActivity"))
                finish()
            }
            R.id.bbg_account_center_service1, R.id.bbg_account_center_service2 -> {
                startActivity(Intent().setClassName(this, "com.draviza.sdk.faq.FaqActivity"))
            }
            R.id.bbg_account_center_back -> {
                finish()
            }
            R.id.bbg_account_center_register_bbg -> {
                // This screen is finished, so leaving registration does not come back here.
                startActivity(Intent(this, BBGRegisterActivity::class.java))
                finish()
            }
            R.id.bbg_account_center_phone -> {
                // The action extra picks the mode: a bound phone gives BBGVerifyPhone, and no
                // phone gives BBGBindPhone.
                startActivity(Intent(this, BBGVerifyPhoneActivity::class.java)
                    .putExtra(BBGActionCode.BBGAction,
                        if (isHavePhone) BBGActionCode.BBGVerifyPhone else BBGActionCode.BBGBindPhone))
            }
            R.id.bbg_account_center_email -> {
                // The checks run in order: a bound email only shows a toast. Otherwise binding an
                // email goes through phone verification, so it needs a phone, and without one a
                // toast asks to bind a phone first.
                if (isHaveEmail) {
                    showToast(getString(R.string.bbg_tips_bind_email_done))
                } else if (isHavePhone) {
                    startActivity(Intent(this, BBGVerifyPhoneActivity::class.java)
                        .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindEmail))
                } else {
                    showToast(getString(R.string.bbg_text_need_bind_phone))
                }

            }
            R.id.bbg_account_center_pwd -> {
                // Changing the password also needs a bound phone to verify through.
                if (isHavePhone) {
                    startActivity(Intent(this, BBGVerifyPhoneActivity::class.java)
                        .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGChangePwd))
                } else {
                    showToast(getString(R.string.bbg_text_need_bind_phone))
                }
            }
        }
    }

    /**
     * A stored value that is missing or not a CurrentLoginUser closes the screen. DRAVIZA in the CN
     * area shows only the CN block, other DRAVIZA accounts show bbg1 and bbg2, and other open types
     * show the common block.
     */
    private fun refreshAccount() {
        // The is-check rejects both a missing value and a value of another type, and it
        // smart-casts user for the rest of the block.
        val user = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (user is CurrentLoginUser) {
            if (OpenType.DRAVIZA == user.openType) {
                // The CN branch does not touch isHavePhone, so the flag keeps its previous value.
                // setOnClickListener replaces any earlier listener, so running this on each resume
                // does not stack handlers.
                if (isCnArea) {
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_cn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bbg_account_center_service3).setOnClickListener {
                        startActivity(
                            Intent().setClassName(
                                this,
                                "com.draviza.sdk.faq.FaqActivity"
                            )
                        )
                    }
                } else {
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility =
                        View.GONE
                    val mobile = user.mobile
                    if (mobile.isNullOrEmpty()) {
                        isHavePhone = false
                        // Html.fromHtml renders the font tag, so the "unbind" suffix appears in
                        // red after the label.
                        phoneTextView.text = Html.fromHtml(getString(R.string.bbg_text_safe_phone)
                            + "<font color='#ff0000'>(" + getString(R.string.bbg_text_unbind) + ")</font>")
                    } else {
                        // For example, a mobile of 0912345678 takes the substring from length-4 to
                        // length, giving the label followed by "(***5678)".
                        isHavePhone = true
                        // Show only the last four digits of the bound phone number
                        phoneTextView.text = getString(R.string.bbg_text_change_bind_phone) + "(***" + mobile.substring(
                            mobile.length - 4,
                            mobile.length
                        ) + ")"
                    }
                    val email = user.email
                    // An empty email leaves isHaveEmail unchanged and shows the red "unbind"
                    // suffix.
                    if (email.isNullOrEmpty()) {
                        emailTextView.text = Html.fromHtml(getString(R.string.bbg_text_safe_email)
                            + "<font color='#ff0000'>(" + getString(R.string.bbg_text_unbind) + ")</font>")
                    } else {
                        // The text keeps the first character and the part after the first "@". A
                        // local part "ab" with domain "host" shows as "(a***@host)".
                        isHaveEmail = true
                        // Mask the local part of the address except its first character
                        emailTextView.text = getString(R.string.bbg_text_safe_email) + "(" + email.substring(
                            0,
                            1
                        ) + "***@" + email.split("@").toTypedArray()[1] + ")"
                    }
                }
            } else {
                // Non-DRAVIZA accounts show only the common block, and the phone and email flags
                // are left as they were.
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility =
                    View.VISIBLE
            }
            // openType is printed through its string form. With nickName "x" the text reads
            // "<type> (x)". With a null nickName only "<type> " is shown, keeping the trailing
            // space.
            accountTextView.text = "${user.openType} " + (user.nickName?.let { "($it)" } ?: "")
            // DRAVIZA, GOOGLE, FACEBOOK and HUAWEI each get their own logo. Any other open type
            // falls to the guest image.
            when (user.openType) {
                OpenType.DRAVIZA ->
                    logoImageView.setImageResource(R.drawable.mapi_draviza_logo_icon)
                OpenType.GOOGLE ->
                    logoImageView.setImageResource(R.drawable.map_login_mode_g)
                OpenType.FACEBOOK ->
                    logoImageView.setImageResource(R.drawable.map_login_mode_facebook)
                OpenType.HUAWEI ->
                    logoImageView.setImageResource(R.drawable.map_login_mode_h)
                else ->
                    logoImageView.setImageResource(R.drawable.map_login_mode_guest)
            }
        } else {
            // An unusable stored user ends the screen after a toast, so no row acts on stale
            // state.
            showToast(getString(R.string.bbg_tips_account_exception))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up binding changes saved while another screen was on
        // top.
        refreshAccount()
        EventPublisher.instance().publish(SDKEventKey.ON_HIDDEN_FLOAT_WINDOW)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the hide in onResume and shows the float window again once the screen is
        // gone.
        EventPublisher.instance().publish(SDKEventKey.ON_SHOW_FLOAT_WINDOW)
    }
}
