/*
 * Shows a full-screen login mode picker in which each button passes one login type to
 * ConnectAccount.login. When the bbg_game_area string resource equals htHuawei, a Huawei button
 * loaded by reflection replaces the Google button. Activity results are passed on to
 * ConnectAccount so that the sign-in flows it started can receive them. The back key is swallowed,
 * and the protocol dialog opens over the picker while no agreement flag is stored or the stored
 * flag is false.
 */
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ConfirmDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class Tw2LoginActivity : BaseLoginActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call must stay before setContentView, because requesting a window feature after
        // content has been set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //去除标题栏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.bbg_activity_tw2_login)
        // The close icon is hidden, and back is ignored below, so this screen offers no dismiss
        // control of its own.
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        val title: TextView = findViewById(R.id.bbg_layout_title_text)
        title.text = getString(R.string.bbg_title_login_mode_select)
        val layout = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
        layout.let {
            val button = FacebookButton(this@Tw2LoginActivity)
            button.setOnClickListener { v ->
                ConnectAccount.login(this@Tw2LoginActivity, OpenType.FACEBOOK)
            }
            layout.addView(button)

            // When the id is 0 the string lookup is skipped and the Google button is added
            // instead.
            val gameareaId = getStringId(this, "bbg_game_area")
            if (gameareaId != 0 && getString(gameareaId) == "htHuawei") {
                try {
                    // The class is looked up by name, so this activity needs no compile-time
                    // dependency on the Huawei module. If loading fails, the error is only logged
                    // and neither a Huawei nor a Google button is added.
                    val cls = Class.forName("com.draviza.sdk.huawei.HuaweiButton")
                    // The cast sits inside the try, so a ClassCastException is caught and logged
                    // like a missing class.
                    val huaweiButton = cls.getConstructor(Context::class.java).newInstance(this) as TextView
                    huaweiButton.setOnClickListener{
                        ConnectAccount.login(this, OpenType.HUAWEI)
                    }
                    layout.addView(huaweiButton)
                } catch (e: Exception){
                    LogUtil.e(e.toString())
                }
            }
            else {
                val button = GoogleButton(this@Tw2LoginActivity)
                button.setOnClickListener { v ->
                    ConnectAccount.login(this@Tw2LoginActivity, OpenType.GOOGLE)
                }
                layout.addView(button)
            }
        }

        findViewById<View>(R.id.bbg_layout_account_btn_phone).setOnClickListener {
            ConnectAccount.login(this, OpenType.MOBILE)
        }

        findViewById<View>(R.id.bbg_layout_account_btn_guest).setOnClickListener {
            val title = getString(R.string.bbg_text_login_device)
            val content = getString(R.string.bbg_text_guest_login_tips)
            // Guest login never starts directly: OpenType.DEVICE is passed only from the confirm
            // callback of this dialog.
            ConfirmDialog.showDialogWithCallBack(this, title,
                content) {
                ConnectAccount.login(this, OpenType.DEVICE)
            }
        }

        val agreement = SharePrefUtil.readObject(
            this@Tw2LoginActivity,
            SharePrefUtil.SP_AGREEMENT_KEY
        )
        // A missing value or a stored false shows the dialog. A stored true, or any stored value
        // that is not a Boolean, skips it.
        if (agreement == null || (agreement is Boolean && !agreement)) {
            ConfirmDialog.showProtocolDialog(this)
        }

    }

    /**
     * super is not called, so the activity is not finished by the back key.
     */
    override fun onBackPressed() {
        //Back press is ignored on this screen
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then ConnectAccount receives the result so that a Facebook, Google or
        // Huawei login it started can complete.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }


    fun showToastInfo(info: String) {
        // The toast is posted to the UI thread, so this method may be called from any thread.
        this.runOnUiThread {
            val toast = Toast(this)
            val inflater: LayoutInflater = LayoutInflater.from(this)
            val layout =
                inflater.inflate(R.layout.bbg_activity_inheritances_bind_toast, null)
            val inheritanceToast: TextView = layout.findViewById(R.id.tx_inheritance_toast)
            inheritanceToast.text = info
            toast.view = layout
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }
    }

}
