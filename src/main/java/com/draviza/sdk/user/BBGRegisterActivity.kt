/*
 * Checks the form, then sends the account as JSON to registerAccount, with the MD5 of the password
 * set on it. On success it starts the login screen again with the account and that hash as extras.
 * The back button also goes through toLogin, so this screen is always replaced by a new login
 * screen rather than simply closed.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.R
import com.draviza.sdk.common.LoginTypeCurrentUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Registers a DRAVIZA account, then returns to the login screen with the account and password
 * filled in.
 */
class BBGRegisterActivity : BaseActivity() {
    private lateinit var accountEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_register_bbg)
        accountEditText = findViewById(R.id.account_edit_text)
        passwordEditText = findViewById(R.id.password_edit_text)
        confirmEditText = findViewById(R.id.confirm_password_edit_text)
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener { toLogin(null, null) }
        findViewById<Button>(R.id.register_button).setOnClickListener {
            // checkInput runs first, so a rejected form shows its tip without starting the 500 ms
            // double-tap window of UIUtils.isOneClick. Only a valid tap counts.
            if (checkInput() && UIUtils.isOneClick()) {
                // Only the hash leaves this screen. It is both the registered password and the
                // password extra the login screen receives.
                register(accountEditText.text.toString(), Md5Util.getMD5(passwordEditText.text.toString()))
            }
        }
    }

    private fun register(account: String, password: String) {
        // The body is a LoginTypeCurrentUser of type DRAVIZA, serialized by Gson with the hashed
        // password set on it.
        val body = LoginTypeCurrentUser(account, OpenType.DRAVIZA).also { it.password = password }
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(
                CommonApiManager.service.registerAccount(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(body))
                )
            )
            onSuccess { toLogin(account, password) }
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }

    /**
     * Both the back button and a successful registration end here. Finishing after startActivity
     * keeps this screen off the back stack.
     */
    private fun toLogin(account: String?, password: String?) {
        startActivity(
            Intent(this, BBGLoginActivity::class.java).putExtra("account", account).putExtra("password", password)
        )
        finish()
    }

    private fun checkInput(): Boolean {
        val account = accountEditText.text.toString()
        val password = passwordEditText.text.toString()
        // Checks stop at the first failure, in this order: a space anywhere in the account, an
        // empty account, an empty password, then a confirmation that differs. For example, account
        // "a b" gets the space tip even when the password is empty.
        val tips = when {
            account.contains(" ") -> R.string.bbg_tips_text_contains_space
            account.isEmpty() -> R.string.bbg_tips_account_format_error
            password.isEmpty() -> R.string.bbg_tips_password_can_not_empty
            password != confirmEditText.text.toString() -> R.string.bbg_tips_confirm_password_different
            else -> return true
        }
        showToast(getString(tips))
        return false
    }
}
