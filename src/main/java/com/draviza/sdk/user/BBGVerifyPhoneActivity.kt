/*
 * Drives one screen through up to two steps, chosen by the BBGAction extra. First the bound phone
 * is checked with a code through validatePhone. Its validatedToken then opens the password change,
 * binds the typed email, or switches this same screen to phone binding. Phone binding skips
 * validation and sends the new number, code and stored password to v3bindAccount. Codes come from
 * v3VerifyCode, using the region spinner's country code and the overridable scenes. Any change to
 * the account is written back to the stored current user before the screen closes.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Phone code screens of the DRAVIZA account, per BBGActionCode.BBGAction: verify the bound phone,
 * then bind a new one (BBGVerifyPhone) or open the password change (BBGChangePwd); bind a phone
 * (BBGBindPhone); verify the bound phone, then bind an email (BBGBindEmail).
 */
open class BBGVerifyPhoneActivity : BaseActivity() {
    /**
     * These are public so that BBGRetSetPwdActivity can use them after super.onCreate. They are
     * set in onCreate, so reading one earlier throws.
     */
    lateinit var titleText: TextView
    lateinit var regionSpinner: Spinner
    lateinit var phoneEditText: EditText
    lateinit var codeEditText: EditText
    private lateinit var emailEditText: EditText
    /**
     * The step now shown. showAction sets it, and confirm reads it to decide what the code
     * confirms.
     */
    private var action = BBGActionCode.BBGVerifyPhone
    /**
     * Overridable so that a subclass changes the scenes value sent with each code request.
     */
    open val scenes = PhoneScenes.BIND

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_phone_code)
        titleText = findViewById(R.id.title_text)
        regionSpinner = findViewById(R.id.region_spinner)
        regionSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.region_list)
        )
        phoneEditText = findViewById(R.id.phone_edit_text)
        codeEditText = findViewById(R.id.verify_code_edit_text)
        emailEditText = findViewById(R.id.email_edit_text)
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener { finish() }
        findViewById<Button>(R.id.get_verify_code_button).setOnClickListener {
            if (phoneEditText.text.isEmpty()) {
                showToast(getString(R.string.bbg_tips_phone_num_can_not_empty))
            } else if (UIUtils.isOneClick()) {
                requestCode()
            }
        }
        findViewById<Button>(R.id.confirm_button).setOnClickListener {
            if (codeEditText.text.isEmpty()) {
                showToast(getString(R.string.bbg_tips_verify_code_can_not_empty))
            } else if (UIUtils.isOneClick()) {
                confirm()
            }
        }
        // Without the extra, the screen starts as BBGVerifyPhone.
        showAction(intent.getIntExtra(BBGActionCode.BBGAction, BBGActionCode.BBGVerifyPhone))
    }

    private fun showAction(action: Int) {
        this.action = action
        // Clearing the code keeps the validation step's code from being sent again when the screen
        // moves on to binding.
        codeEditText.setText("")
        titleText.setText(
            when (action) {
                BBGActionCode.BBGBindPhone -> R.string.bbg_text_bind_phone
                BBGActionCode.BBGBindEmail -> R.string.bbg_text_bind_email
                else -> R.string.bbg_text_verify_phone
            }
        )
        emailEditText.visibility = if (action == BBGActionCode.BBGBindEmail) View.VISIBLE else View.GONE
        // Binding asks for the new phone; the other actions start from the bound one.
        phoneEditText.setText(if (action == BBGActionCode.BBGBindPhone) "" else user()?.mobile ?: "")
    }

    /**
     * Takes everything after the first "+" of the selected region entry, so an entry ending in
     * "+886" gives "886". An entry without "+" is used whole, because substringAfter then returns
     * the full string.
     */
    fun countryCode(): String = regionSpinner.selectedItem.toString().substringAfter("+")

    /**
     * Null when no user is stored or when the stored object is of another type.
     */
    fun user(): CurrentLoginUser? =
        SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER) as? CurrentLoginUser

    /**
     * Only failures are handled. A successful request leaves the screen as it is.
     */
    private fun requestCode() {
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(
                V3ApiManager.service.v3VerifyCode(
                    phoneEditText.text.toString(),
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        JsonObject().apply {
                            addProperty("countryCode", countryCode())
                            addProperty("scenes", scenes)
                        }.toString()
                    )
                )
            )
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }

    /**
     * BBGBindPhone goes straight to bindPhone without validatePhone. Every other action validates
     * the typed phone first.
     */
    open fun confirm() {
        if (action == BBGActionCode.BBGBindPhone) {
            bindPhone()
            return
        }
        val body = JsonObject().apply {
            addProperty("countryCode", countryCode())
            addProperty("mobile", phoneEditText.text.toString())
            addProperty("verifyCode", codeEditText.text.toString())
        }
        CommonApiManager.retrofit(BBGApiManager) {
            setApi(BBGApiManager.service.validatePhone(body))
            onSuccess {
                val token = it.data.get("validatedToken").asString
                // BBGVerifyPhone and any unknown action fall to the last branch. It keeps this
                // screen open and turns it into the bind-phone step.
                when (action) {
                    BBGActionCode.BBGChangePwd -> {
                        startActivity(
                            Intent(this@BBGVerifyPhoneActivity, BBGChangePwdActivity::class.java)
                                .putExtra(BBGActionCode.BBGValidatedToken, token)
                        )
                        finish()
                    }
                    // The email is checked only here, after the phone has already passed
                    // validation.
                    BBGActionCode.BBGBindEmail -> bindEmail(token)
                    else -> showAction(BBGActionCode.BBGBindPhone)
                }
            }
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }

    private fun bindPhone() {
        // With no stored user there is nothing to bind to, so the screen just closes.
        val user = user() ?: return finish()
        val mobile = phoneEditText.text.toString()
        // The user's stored password goes with the new number, or an empty string when the user
        // has none.
        val phone = PhoneType(countryCode(), mobile, user.password ?: "", PhoneScenes.BIND)
        phone.verifyCode = codeEditText.text.toString()
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(V3ApiManager.service.v3bindAccount(Gson().toJsonTree(phone)))
            onSuccess {
                // The local copy changes only after the server has accepted the binding.
                user.mobile = mobile
                keep(user, R.string.bbg_text_bind_phone)
            }
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }

    private fun bindEmail(validatedToken: String) {
        val user = user() ?: return finish()
        val email = emailEditText.text.toString()
        // Only an "@" is required, so "a@" passes.
        if (!email.contains("@")) {
            showToast(getString(R.string.bbg_tips_email_format_error))
            return
        }
        val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("validatedToken", validatedToken)
        }
        CommonApiManager.retrofit(BBGApiManager) {
            setApi(BBGApiManager.service.bindEmail(body))
            onSuccess {
                user.email = email
                keep(user, R.string.bbg_text_bind_email)
            }
            onFailed { code, message -> showToast("$message ($code)") }
        }
    }

    /**
     * Stores the user with what was bound, says so and closes.
     */
    private fun keep(user: CurrentLoginUser, bound: Int) {
        // The whole stored user is overwritten: the copy read by user() at the start of the bind,
        // plus the new field.
        SharePrefUtil.saveObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER, user)
        showToast(getString(bound) + getString(R.string.bbg_text_success))
        finish()
    }
}
