/*
 * Handles a successful login on a BaseLoginActivity. After an account bind, a non-cancelable
 * dialog confirms it, and its OK button reruns the same operation as a plain login. Otherwise the
 * parsed user is enriched, stored with its tokens and announced through EventPublisher, and the
 * activity finishes.
 */
package com.draviza.sdk.user

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

internal class LoginSuccessHandler(
    private val isBindAccount: Boolean,
    private val activity: BaseLoginActivity,
    val operation: LoginOperation
) : (ResponseData) -> Unit {

    override fun invoke(response: ResponseData) {
        val user = Gson().fromJson(response.data, CurrentLoginUser::class.java)
        // Nothing is stored on this path; storing happens when the follow-up plain login succeeds.
        if (isBindAccount) {
            val dialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.bbg_text_bind_account_success))
                .setPositiveButton(activity.getString(android.R.string.ok)) { di, i ->
                    onRetryClick(
                        activity,
                        operation,
                        di,
                        i
                    )
                }
                .setCancelable(false)
                .create()
            dialog.show()
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_FIREBASE_USER_ID, user.id.toString())
            if (user.isCreate == 1) {
                EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG,
                    activity, SDKParamKey.EVENT_COMPLETED_REGISTRATION, Bundle().apply {
                        putString("from", user.openType)
                    })
            }
            // For DRAVIZA accounts, the account doubles as the nickname and is posted to the
            // activity-scoped BaseViewModel; postValue delivers it to observers on the main
            // thread.
            if (user.openType.equals(OpenType.DRAVIZA)) {
                user.nickName = user.account
                ViewModelProvider(activity).get(BaseViewModel::class.java).saveString
                    .postValue(user.account)
                // The stored user is read before it is overwritten below, so a password kept from
                // an earlier DRAVIZA login carries over to the new record.
                val storedUser = SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
                if (storedUser is CurrentLoginUser && storedUser.openType.equals(OpenType.DRAVIZA)) {
                    user.password = storedUser.password
                }
            }
            // In the China area, an unverified device guest is sent to name certification, and the
            // login activity still finishes afterwards.
            if (activity.isCnArea && !user.auth) { //China Area
                if (user.openType.equals(OpenType.DEVICE)) {
                    activity.startActivity(
                        Intent().setClassName(
                            activity,
                            "com.draviza.sdk.user.NameCertificationActivity"
                        )
                    )
                    activity.showToast(activity.getString(R.string.bbg_text_not_auth_real_name))
                }
            }
            SharePrefUtil.saveObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER, user)
            // Both tokens are asserted non-null. A missing one throws here, after the user is
            // saved but before any success event is published.
            SharePrefUtil.saveObject(activity, SharePrefUtil.SP_CURRENT_ACCESS_TOKEN, user.accessToken!!)
            SharePrefUtil.saveObject(activity, SharePrefUtil.SP_CURRENT_REFRESH_TOKEN, user.refreshToken!!)
            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.accessToken)
            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS_USERID, user.accessToken, user.uid)
            activity.finish()
        }
    }

    /**
     * The dialog arguments are unused. The rerun passes false so that the result takes the normal
     * login path and is stored.
     */
    private fun onRetryClick(
        activity: BaseLoginActivity,
        operation: LoginOperation,
        di: DialogInterface,
        i: Int
    ) {
        activity.goToLogin(operation, false)
    }
}
