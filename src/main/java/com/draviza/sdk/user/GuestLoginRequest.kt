/*
 * A function object that sets up a request. Given the DSL, it sets the uuidLogin call with the
 * Gson tree of the login type and attaches the guest handlers. Both handlers are built around the
 * same GuestUuidLogin.
 */
package com.draviza.sdk.user

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.google.gson.Gson

/**
 * Sends a guest login to v1/users/signin, with the guest handlers for its result.
 */
internal class GuestLoginRequest(private val loginType: LoginType, private val login: GuestUuidLogin) :
    (RetrofitCoroutineDsl<ResponseData>) -> Unit {

    override fun invoke(request: RetrofitCoroutineDsl<ResponseData>) {
        request.setApi(CommonApiManager.service.uuidLogin(Gson().toJsonTree(loginType)))
        request.onSuccess(GuestLoginSuccessHandler(login))
        request.onFailed(GuestLoginErrorHandler(login))
    }
}
