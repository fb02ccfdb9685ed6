/*
 * Logs in as a guest: loginDetail picks the identity, and goToLogin shows a loading dialog and
 * sends a GuestLoginRequest built from that identity and this object. The guest handlers in this
 * package read activity and isFinishActivity from here.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.SharePrefUtil

open class GuestUuidLogin(var activity: Activity, var isFinishActivity: Boolean = false) :
    LoginOperation() {

    override fun loginDetail() {
        val user = SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        // A stored guest is reused: its account and id become the guest identity. Without one,
        // the device UUID is used.
        if (user is CurrentLoginUser && user.openType == OpenType.DEVICE) {
            goToLogin(LoginTypeUuidGuest(user.account.toString()).apply {
                userUid = user.id
            })
        } else {
            getAccountAndLogin()
        }
    }

    /**
     * This is open so a subclass can take the guest identity from a source other than the device
     * UUID.
     */
    open fun getAccountAndLogin() {
        goToLogin(LoginTypeUuidGuest(DeviceUtil.getUUID(activity)))
    }

    fun goToLogin(loginType: LoginType) {
        LoadingDialog.show(activity)
        // Inside with, this refers to CommonApiManager, so the request needs this@GuestUuidLogin
        // to pass the login object itself.
        with(CommonApiManager) {
            retrofit(GuestLoginRequest(loginType, this@GuestUuidLogin))
        }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

}
