/*
 * Base screen for login flows: goToLogin shows a loading dialog, starts a LoginOperation with a
 * LoginCallback, and keeps the operation that doLogin returns so that onActivityResult can pass
 * results from screens it launched back to it.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle

import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog

open class BaseLoginActivity : BaseActivity() {
    var isBindAccount = false
    var loginOperation: LoginOperation? = null
    val isBindKey = "isBindAccount"

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(isBindKey, isBindAccount)
    }

    // Back navigation is ignored on login screens
    override fun onBackPressed() {
    }

    fun goToLogin(loginOperation: LoginOperation, isBindAccount: Boolean) {
        LoadingDialog.show(this)
        // The operation returned by doLogin is stored, not the argument. Until this line runs,
        // loginOperation is null and activity results are dropped.
        this.loginOperation = loginOperation.doLogin(LoginCallback(
            isBindAccount,
            this, loginOperation
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginOperation?.activityResult(requestCode, resultCode, data)
    }
}
