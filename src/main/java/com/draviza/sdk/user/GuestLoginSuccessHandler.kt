package com.draviza.sdk.user

import android.os.Bundle

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

internal class GuestLoginSuccessHandler(private val login: GuestUuidLogin) : (ResponseData) -> Unit {

    override fun invoke(it: ResponseData) {
        val user = Gson().fromJson(it.data, CurrentLoginUser::class.java)
        EventPublisher.instance().publish(1002, user.id.toString())
        if (user.isCreate == 1) {
            EventPublisher.instance().publish(1001,
                login.activity, "event_complete_registration", Bundle().apply {
                    putString("from", user.openType)
                })
        }
        // Only the user object is written; the token keys are not touched here.
        SharePrefUtil.saveObject(login.activity, SharePrefUtil.SP_CURRENT_LOGIN_USER, user)
        EventPublisher.instance().publish(4, user.accessToken)
        // The dialog is dismissed only together with finishing the activity; with the default
        // false, both stay open.
        if (login.isFinishActivity) {
            LoadingDialog.dismiss()
            login.activity.finish()
        }
    }
}
