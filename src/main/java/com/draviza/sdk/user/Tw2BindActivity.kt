/*
 * Shows an account-center screen where the logged-in user can link Facebook, Google or Huawei, and
 * phone accounts to their login, and unlink them only while LogUtil.isOpen is set. onCreate wires
 * the header actions, adds one button per provider to a container, registers an event receiver and
 * then asks ConnectAccount for the binding status. updateStatus reads BindingStatus to set each
 * bound flag and button label, and the click handlers read those flags. Until updateStatus runs,
 * every flag is false and every tap starts a bind. Activity results are handed to ConnectAccount
 * so its flows can finish.
 */
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2EventReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.faq.FaqActivity
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.PhoneButton
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class Tw2BindActivity : BaseActivity() {


    /**
     * These flags start false and change only in updateStatus. Each click handler reads its flag
     * to choose between binding and unbinding.
     */
    var isBoundFacebook: Boolean = false
    var isBoundGoogle: Boolean = false
    var isBoundHuawei: Boolean = false
    var isBoundPhone: Boolean = false

    /**
     * Kept so updateStatus can relabel the buttons. Only one of huaweiBtn and googleBtn is ever
     * assigned, depending on the game area, so the other stays null and its label updates are
     * skipped by the safe calls.
     */
    var facebookBtn: TextView? = null
    var huaweiBtn: TextView? = null
    var googleBtn: TextView? = null
    var phoneBtn: TextView? = null
    /**
     * Registered at the end of onCreate and detached in onDestroy, so it lives exactly as long as
     * this screen.
     */
    private var sdkEventReceiver: SDKEventReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before the content view is set, so this
        // call must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
        this.setContentView(R.layout.bbg_activity_tw2_bind)

        findViewById<TextView>(R.id.bbg_layout_title_text).text = getString(R.string.bbg_text_account_center)
        // Show the current user's id
        val user = SharePrefUtil.readObject(this@Tw2BindActivity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        // readObject returns an untyped value. The account id text is filled only when a
        // CurrentLoginUser was stored; otherwise the layout's own text stays.
        if (user is CurrentLoginUser) {
            findViewById<TextView>(R.id.bbg_layout_dialog_account_text).text =
                    getString(R.string.bbg_text_activity_bind_account_id, user.userId)
        }
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.bbg_layout_dialog_account_faq).setOnClickListener {
            val intent = Intent(this@Tw2BindActivity, FaqActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.bbg_layout_dialog_account_switch).setOnClickListener {
            // Switch to Login button
            SharePrefUtil.clearObject(this@Tw2BindActivity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
            // Logs out locally by clearing both the stored user and the role info. It then
            // announces the logout, opens the login screen and finishes this one, so Back does not
            // return to an account page for a user who is gone.
            SharePrefUtil.clearObject(this@Tw2BindActivity, SharePrefUtil.SP_ROLE_INFO)
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
            val switchIntent = Intent(this@Tw2BindActivity, Tw2LoginActivity::class.java)
            startActivity(switchIntent)
            finish()
        }

        val addLayout = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
        // Adding Facebook Button
        val fb = FacebookButton(this@Tw2BindActivity)
        fb.setOnClickListener {
            // Once bound, unbinding is offered only while LogUtil.isOpen; otherwise a tap just
            // shows the button's current text as a toast.
            if (isBoundFacebook) {
                if (LogUtil.isOpen) {
                    ConnectAccount.unbindAccount(this, OpenType.FACEBOOK)
                } else {
                    showToastInfo(fb.text.toString())
                }
            } else {
                ConnectAccount.bindAccount(this, OpenType.FACEBOOK)
            }
        }
        facebookBtn = fb
        addLayout.addView(fb)

        // Adding Huawei or Google button, depending on the game area
        val gameArea: String? = getStringId(
            this,
            "bbg_game_area"
        ).let { id ->
            if (id != 0) getString(id) else null
        }

        if (gameArea == "htHuawei") {
            try {
                // The Huawei button is loaded by class name, so this file has no direct reference
                // to it. If the class or constructor is missing, the error is caught and logged
                // and no Huawei button is added.
                val clazz = Class.forName("com.draviza.sdk.huawei.HuaweiButton")
                val constructor = clazz.getConstructor(Context::class.java)
                // The instance must be a TextView; a failed cast lands in the same catch block.
                val button = constructor.newInstance(this) as TextView
                huaweiBtn = button
                button.setOnClickListener {
                    if (isBoundHuawei) {
                        if (LogUtil.isOpen) {
                            ConnectAccount.unbindAccount(this, OpenType.HUAWEI)
                        } else {
                            showToastInfo(button.text.toString())
                        }
                    } else {
                        ConnectAccount.bindAccount(this, OpenType.HUAWEI)
                    }
                }
                addLayout.addView(button)
            } catch (e: Exception) {
                LogUtil.e(e.toString())
            }
        } else {
            // add google button
            val googleButton = GoogleButton(this@Tw2BindActivity)
            googleButton.setOnClickListener {
                if (isBoundGoogle) {
                    if (LogUtil.isOpen) {
                        ConnectAccount.unbindAccount(this, OpenType.GOOGLE)
                    } else {
                        showToastInfo(googleButton.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(this, OpenType.GOOGLE)
                }
            }
            googleBtn = googleButton
            addLayout.addView(googleButton)
        }

        // adding Phone button
        val phoneButton = PhoneButton(this@Tw2BindActivity)
        // Phone linking goes through phoneOperate with a BIND or UNBIND scene, not through
        // bindAccount and unbindAccount.
        phoneButton.setOnClickListener {
            if (isBoundPhone) {
                if (LogUtil.isOpen) {
                    ConnectAccount.phoneOperate(this, PhoneScenes.UNBIND)
                } else {
                    showToastInfo(phoneButton.text.toString())
                }
            } else {
                ConnectAccount.phoneOperate(this, PhoneScenes.BIND)
            }
        }
        phoneBtn = phoneButton
        addLayout.addView(phoneButton)


        // sdk Event receiver
        sdkEventReceiver = Tw2EventReceiver(this).also {
            DraviZaSdk.defaultSdk().registerSDKEventReceiver(it)
        }

        // Check binding status
        checkBindStatus()
    }

    fun checkBindStatus() {
        ConnectAccount.obtainBindingStatus(this)
    }

    fun updateStatus() {
        // A non-null BindingStatus entry counts as bound. The button then shows the "connected"
        // text followed by that value in parentheses. A null entry shows the "connect to" text
        // with the provider name.
        isBoundFacebook = BindingStatus.FACEBOOK != null
        if (isBoundFacebook) {
            this.facebookBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.FACEBOOK + ")"

        } else {
            this.facebookBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Facebook")
        }
        isBoundGoogle = BindingStatus.GOOGLE != null
        if (isBoundGoogle) {
            this.googleBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.GOOGLE + ")"
        } else {
            this.googleBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Google")
        }
        isBoundHuawei = BindingStatus.HUAWEI != null
        if (isBoundHuawei) {
            this.huaweiBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.HUAWEI + ")"
        } else {
            this.huaweiBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "HUAWEI")
        }
        isBoundPhone = BindingStatus.MOBILE != null
        if (isBoundPhone) {
            // Only the last four characters of the number are shown. For example, "0912345678"
            // displays as "(****5678)". A value shorter than four characters is shown in full,
            // because takeLast returns the whole string.
            this.phoneBtn?.text = "${this.getString(R.string.bbg_text_dialog_confirm_btn_connected)}(****${BindingStatus.MOBILE.takeLast(4)})"
        } else {
            this.phoneBtn?.text = this.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, this.getString(R.string.bbg_text_activity_bind_mobile))
        }
    }


    override fun onDestroy() {
        // Detaching before super.onDestroy stops events from reaching this destroyed activity.
        sdkEventReceiver?.detach()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded without checking the request code, so ConnectAccount decides
        // which results belong to it.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }

    fun showToastInfo(info: String) {
        // Wrapped in runOnUiThread so callers on any thread can show the message. It uses a custom
        // layout, pinned to the top of the screen, shown for the long duration.
        runOnUiThread {
            val toast = Toast(this)
            val layout = LayoutInflater.from(this).inflate(R.layout.bbg_activity_inheritances_bind_toast, null)
            val text = layout.findViewById<TextView>(R.id.tx_inheritance_toast)
            text.setText(info)
            toast.setView(layout)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.setDuration(Toast.LENGTH_LONG)
            toast.show()
        }
    }
}
