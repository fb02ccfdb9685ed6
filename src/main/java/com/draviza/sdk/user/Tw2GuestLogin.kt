package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.util.SharePrefUtil

/**
 * A guest login with the device's stored account, so the same device comes back as the same guest.
 */
class Tw2GuestLogin(var activity: Activity) : LoginOperation() {

    override fun loginDetail() {
        returnBack(LoginTypeUuidGuest(SharePrefUtil.getAccountUUID(activity)!!))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
