/*
 * Reuses the phone-code screen of BBGVerifyPhoneActivity with scenes PWD, so every code it
 * requests is for a password reset. onCreate lets the parent build the screen, then shows both
 * password fields and empties the phone field. confirm replaces the parent's routing entirely. It
 * checks the passwords locally, then sends the country code, phone, new password hash and code to
 * v3forgetPwd, and returns to login on success.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.util.Md5Util
import com.google.gson.Gson

/**
 * Resets a forgotten password with a code sent to the account's phone, then returns to login.
 */
class BBGRetSetPwdActivity : BBGVerifyPhoneActivity() {
    /**
     * requestCode in the parent reads this value, so each code request from this screen carries
     * PWD.
     */
    override val scenes = PhoneScenes.PWD
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleText.setText(R.string.bbg_title_reset_password)
        // The parent's showAction has already filled this field with the stored user's bound
        // number. Clearing it lets the player type the phone of the account to reset.
        phoneEditText.setText("")
        passwordEditText = findViewById<EditText>(R.id.password_edit_text).apply { visibility = View.VISIBLE }
        confirmEditText = findViewById<EditText>(R.id.confirm_password_edit_text).apply { visibility = View.VISIBLE }
        // The login screen closed when it opened this one, so back opens it again.
        findViewById<View>(R.id.back_layout).setOnClickListener {
            startActivity(Intent(this, BBGLoginActivity::class.java))
            finish()
        }
    }

    /**
     * The parent's confirm button calls this only when the code field is not empty and the
     * double-tap guard lets the tap through.
     */
    override fun confirm() {
        val password = passwordEditText.text.toString()
        if (password.isEmpty()) {
            showToast(getString(R.string.bbg_tips_password_can_not_empty))
            return
        }
        if (password != confirmEditText.text.toString()) {
            showToast(getString(R.string.bbg_tips_confirm_password_different))
            return
        }
        // PhoneType carries only the MD5 of the new password, never the typed text.
        val phone = PhoneType(countryCode(), phoneEditText.text.toString(), Md5Util.getMD5(password), PhoneScenes.PWD)
        phone.verifyCode = codeEditText.text.toString()
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(V3ApiManager.service.v3forgetPwd(Gson().toJsonTree(phone)))
            onSuccess {
                showToast(getString(R.string.bbg_title_reset_password) + getString(R.string.bbg_text_success))
                startActivity(Intent(this@BBGRetSetPwdActivity, BBGLoginActivity::class.java))
                finish()
            }
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }
}
