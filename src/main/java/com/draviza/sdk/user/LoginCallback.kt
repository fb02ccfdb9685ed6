/*
 * Acts as a login operation's callback: whatever object the operation produces becomes a Gson tree
 * for the login call. The loading dialog is dismissed on completion. The success and failure
 * handlers share the bind-account flag and the activity.
 */
package com.draviza.sdk.user

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.Gson

/**
 * Sends what a login operation returns to v1/users/login and hands the result to the handlers.
 */
internal class LoginCallback(
    private val isBindAccount: Boolean,
    private val activity: BaseLoginActivity,
    private val operation: LoginOperation
) : (Any) -> Unit {

    override fun invoke(login: Any) {
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.login(Gson().toJsonTree(login)))
            onComplete { LoadingDialog.dismiss() }
            onSuccess(LoginSuccessHandler(isBindAccount, activity, operation))
            onFailed(LoginErrorHandler(activity, isBindAccount))
        }
    }
}
