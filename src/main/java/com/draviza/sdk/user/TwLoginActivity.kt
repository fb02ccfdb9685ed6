/*
 * Decides how this login screen starts. If a login user is saved in shared preferences, it logs in
 * right away by that user's open type and shows no layout. Otherwise it inflates its layout and
 * wires buttons for Facebook, Google, guest and account login, plus a Huawei button in the Huawei
 * game area. Each path passes a LoginOperation to goToLogin, except the account button, which
 * opens BBGLoginActivity and finishes this one. Huawei classes are reached only by reflection.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.draviza.sdk.area.tw.R
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.common.CurrentUserLogin
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.facebook.FacebookLogin
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.google.GoogleLogin
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class TwLoginActivity : BaseLoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        (SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER) as? CurrentLoginUser)
            ?.let {
                if (it.openType == OpenType.HUAWEI) {
                    huaweiLogin()
                } else if (it.openType == OpenType.DRAVIZA) {
                    // The stored account and password are asserted non-null; if either is missing,
                    // this throws a NullPointerException instead of falling back.
                    goToLogin(BBGLogin(this, it.account!!, it.password!!), false)
                } else {
                    goToLogin(CurrentUserLogin(this), false)
                }
            } ?: run {
            // This branch runs only when no CurrentLoginUser could be read from preferences, so
            // only then is any view inflated.
            setContentView(R.layout.bbg_activity_tw_login)


            val facebookBtn = FacebookButton(this)
            facebookBtn.setOnClickListener {
                goToLogin(FacebookLogin(this), false)
            }

            val googleLoginButton = GoogleButton(this)
            googleLoginButton.setOnClickListener {
                goToLogin(GoogleLogin(this@TwLoginActivity), false)
            }


            val loginModeLayout = findViewById<LinearLayout>(R.id.login_mode_layout)
            val gameAreaId = getStringId(this, "bbg_game_area")
            // The Huawei button is offered only when the bbg_game_area string resource exists
            // (non-zero id) and equals "htHuawei".
            if (gameAreaId != 0 && getString(gameAreaId) == "htHuawei") {
                // The Huawei module is optional, so its button is loaded by reflection
                try {
                    val clazz =
                        Class.forName("com.draviza.sdk.huawei.HuaweiButton")
                    val constructor = clazz.getConstructor(Context::class.java)
                    val huaweiBtn = constructor.newInstance(this) as TextView
                    huaweiBtn.setOnClickListener {
                        huaweiLogin()
                    }
                    // Added before the Facebook and Google buttons, so it appears first in the
                    // row.
                    loginModeLayout.addView(huaweiBtn)
                } catch (e: Exception) {
                    LogUtil.e(e.message.toString())
                }
            }

            loginModeLayout.addView(facebookBtn)
            loginModeLayout.addView(googleLoginButton)


            val guest = findViewById<TextView>(R.id.guest_login_btn)
            guest.setOnClickListener {
                goToLogin(GuestLogin(this), false)
            }

            val bbgBtn = findViewById<TextView>(R.id.bbg_login_btn)
            bbgBtn.setOnClickListener {
                startActivity(Intent(this, BBGLoginActivity::class.java))
                // Finishing keeps this screen off the back stack once the account login screen
                // opens.
                finish()
            }
        }

    }

    /**
     * Builds the Huawei LoginOperation through its Activity constructor. Unlike the button code
     * above, nothing here catches a missing class or constructor, so such failures reach the
     * caller, including the saved-user path in init.
     */
    fun huaweiLogin() {
        val clazz =
            Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
        val constructor = clazz.getConstructor(Activity::class.java)
        val huawei = constructor.newInstance(this) as LoginOperation
        goToLogin(huawei, false)
    }

}
