/*
 * Lets a signed-in user change their password. onCreate binds the three password fields and the
 * error label, and onClick sends the change once checkInput accepts the input. The old and new
 * passwords go to the server as MD5 hashes, together with a token read from the launching intent.
 * On success the hashed new password is written into the stored current user and, keyed by that
 * user's account, into the stored remembered-user map before the screen closes. On failure the
 * server message and code appear under the fields.
 */
package com.draviza.sdk.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.ChangePwdBBG
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

class BBGChangePwdActivity : BaseActivity(), View.OnClickListener {
    private lateinit var oldPswEditText: EditText
    internal lateinit var newPswEditText: EditText
    private lateinit var confirmEditText: EditText
    lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_change_pwd)
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<Button>(R.id.change_password_button).setOnClickListener(this)
        oldPswEditText = findViewById(R.id.old_password_edit_text)
        newPswEditText = findViewById(R.id.new_password_edit_text)
        confirmEditText = findViewById(R.id.confirm_password_edit_text)
        errorText = findViewById(R.id.message_error)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_layout -> finish()
            R.id.change_password_button -> {
                if (checkInput()) {
                    CommonApiManager.retrofit(BBGApiManager) {
                        setApi(BBGApiManager.service.changePwdV2(
                                ChangePwdBBG().apply {
                                    password = Md5Util.getMD5(oldPswEditText.text.toString())
                                    newPassword = Md5Util.getMD5(newPswEditText.text.toString())
                                    // A missing extra becomes an empty string, so the request is
                                    // still built and sent.
                                    oldPhoneValidatedToken = intent.getStringExtra(BBGActionCode.BBGValidatedToken) ?: ""
                                }
                        ))
                        onSuccess {
                            showToast(it.desc)
                            val user = SharePrefUtil.readObject(this@BBGChangePwdActivity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
                            if (user is CurrentLoginUser) {
                                // The hash is taken again from the field's text at response time,
                                // so it matches what was sent only if the field has not been
                                // edited since.
                                user.password = Md5Util.getMD5(newPswEditText.text.toString())
                                SharePrefUtil.saveObject(this@BBGChangePwdActivity, SharePrefUtil.SP_CURRENT_LOGIN_USER, user)
                                val rememberedUsers = SharePrefUtil.readObject(this@BBGChangePwdActivity, SharePrefUtil.SP_REMEMBER_USER_LIST)
                                if (rememberedUsers is LinkedHashMap<*, *>) {
                                    // The is check confirms only the map type, and entries are
                                    // then treated as account-to-hashed-password pairs.
                                    val userList = rememberedUsers as LinkedHashMap<String, String>?
                                    if (userList != null) {
                                        // When the account is null, the map is left unchanged but
                                        // is still saved below.
                                        user.account?.apply {
                                            userList.put(
                                                    this,
                                                    Md5Util.getMD5(newPswEditText.text.toString())
                                            )
                                        }
                                        SharePrefUtil.saveObject(this@BBGChangePwdActivity, SharePrefUtil.SP_REMEMBER_USER_LIST, userList)
                                    }
                                }
                            }
                            finish()
                        }
                        onFailed(onFailedHandler())
                    }
                }
                // Runs whether or not checkInput passed.
                hideKeyboard(v)
            }
        }
    }

    /**
     * Shows a failed change under the fields.
     */
    private fun onFailedHandler(): (Int, String) -> Unit = { code, message ->
        runOnUiThread { errorText.text = "$message ($code)" }
    }

    private fun checkInput(): Boolean {
        val oldPsw = oldPswEditText.text.toString()
        val newPsw = newPswEditText.text.toString()
        val confirmPsw = confirmEditText.text.toString()
        // The checks run in order, and only the first failure shows its toast. For example,
        // "abc12" stops here at length 5 before the pattern is tried.
        if (oldPsw.length < 6 || newPsw.length < 6 || confirmPsw.length < 6) {
            showToast(getString(R.string.bbg_tips_password_format_error))
            return false
        } else if (newPsw != confirmPsw) {
            showToast(getString(R.string.bbg_tips_confirm_password_different))
            return false
        // 8-20 allowed characters, not made up of only one character class
        } else if (!newPsw.matches("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$".toRegex())) {
            showToast(getString(R.string.bbg_tips_password_format_wrong))
            return false
        }
        return true
    }
}
