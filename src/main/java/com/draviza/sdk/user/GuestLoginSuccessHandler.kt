/*
 * Handles a successful guest login. The response JSON becomes a CurrentLoginUser, its id and any
 * first-time registration are published, the user is stored, and ON_LOGIN_SUCCESS carries the
 * access token. The loading dialog is closed and the activity finished only when the
 * GuestUuidLogin was created with isFinishActivity set.
 */
package com.draviza.sdk.user

import android.os.Bundle

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

internal class GuestLoginSuccessHandler(private val login: GuestUuidLogin) : (ResponseData) -> Unit {

    override fun invoke(response: ResponseData) {
        val user = Gson().fromJson(response.data, CurrentLoginUser::class.java)
        EventPublisher.instance().publish(SDKEventKey.ON_SDK_FIREBASE_USER_ID, user.id.toString())
        // An isCreate of 1 marks a newly created account, and the registration event records its
        // openType under "from".
        if (user.isCreate == 1) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG,
                login.activity, SDKParamKey.EVENT_COMPLETED_REGISTRATION, Bundle().apply {
                    putString("from", user.openType)
                })
        }
        SharePrefUtil.saveObject(login.activity, SharePrefUtil.SP_CURRENT_LOGIN_USER, user)
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.accessToken)
        if (login.isFinishActivity) {
            LoadingDialog.dismiss()
            login.activity.finish()
        }
    }
}
