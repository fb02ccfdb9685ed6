/*
 * Handles a failed login on a BaseLoginActivity. The error is shown as a toast with its code, and
 * a localized text replaces the server's message when the account is already bound.
 */
package com.draviza.sdk.user

import com.draviza.sdk.base.R
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.util.SharePrefUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LoginErrorHandler(
    private val activity: BaseLoginActivity,
    private val isBindAccount: Boolean
) : (Int, String) -> Unit {
    override fun invoke(code: Int, error: String) {
        var message = error
        if (code == ResponseCode.ACCOUNT_BIND_EXIST) {
            message = error.replace(error, activity.getString(R.string.bbg_tips_account_exist))
        }
        activity.showToast("$message ($code)")
        // Only a failed plain login drops the stored user and role info and redirects; a failed
        // bind keeps the current session.
        if (!isBindAccount) {
            SharePrefUtil.clearObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
            SharePrefUtil.clearObject(activity, SharePrefUtil.SP_ROLE_INFO)
            GlobalScope.launch(Dispatchers.Main, block = LogoutRedirect(activity))
        }
    }
}
