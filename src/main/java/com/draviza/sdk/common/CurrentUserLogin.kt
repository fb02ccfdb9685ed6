/*
 * Restores the last signed-in user from shared preferences and hands it to returnBack as a login.
 * When nothing usable is stored, it shows an account error toast instead.
 */
package com.draviza.sdk.common

import android.app.Activity
import android.content.Intent

import com.draviza.sdk.base.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.SharePrefUtil

class CurrentUserLogin(var activity: Activity) : LoginOperation() {

    override fun loginDetail() {
        // as? turns a missing entry, or an object of another type, into null, and that leads to
        // the toast. When a user is found, account and openType are asserted non-null.
        val storedUser = SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER) as? CurrentLoginUser
        if (storedUser != null) {
            val loginUser = LoginTypeCurrentUser(storedUser.account!!, storedUser.openType!!)
            // Only DRAVIZA accounts carry the saved password. Other types log in without it.
            if (storedUser.openType.equals(OpenType.DRAVIZA)) {
                storedUser.password?.let {
                    loginUser.password = it
                }
            }
            returnBack(loginUser)
        } else {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception))
        }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
