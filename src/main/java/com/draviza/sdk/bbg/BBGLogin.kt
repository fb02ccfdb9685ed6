/*
 * Passes the account and its MD5 password to returnBack as a LoginTypeCurrentUser of open type
 * DRAVIZA, without any request of its own.
 */
package com.draviza.sdk.bbg

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.common.LoginTypeCurrentUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType

/**
 * A DRAVIZA account login; the password arrives already as MD5.
 */
class BBGLogin(var activity: Activity, var account: String, var password: String) : LoginOperation() {

    override fun loginDetail() {
        returnBack(LoginTypeCurrentUser(account, OpenType.DRAVIZA).also { it.password = password })
    }

    /**
     * Nothing to handle, as loginDetail starts no screen.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
