/*
 * Runs a Facebook login and then two chained Graph requests before reporting a result. The first
 * request fetches profile fields, and its callback starts a second request for token_for_business.
 * Only when that second response succeeds is a LoginTypeFacebook built, cached in loginType and
 * passed to returnBack. Later loginDetail calls return the cached value without logging in again.
 * The host must forward activity results to activityResult, or the registered callback never
 * fires.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.util.Arrays

class FacebookLogin(var activity: Activity) : LoginOperation() {
    /**
     * Request code that activityResult accepts; results carrying any other code are ignored.
     */
    val MAPI_FACEBOOK_LOGIN_RC = 64206
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    var loginType : LoginTypeFacebook? = null

    /**
     * Only hands the result to callbackManager, which then drives the FacebookCallback registered
     * in loginDetail.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            // A cached result from an earlier successful login short-circuits the whole flow.
            loginType?.let {
                returnBack.invoke(it)
            } ?: run {
                LoginManager.getInstance().run {
                    // Clears any current Facebook session before the new login starts.
                    logOut()
                    logInWithReadPermissions(activity, Arrays.asList("email"))
                    defaultAudience = DefaultAudience.FRIENDS
                    loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK

                    // Uses the same callbackManager that activityResult feeds, which is how the
                    // login result reaches this callback.
                    registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
                        override fun onSuccess(loginResult: LoginResult) {
                            getFacebookDetailInfo(loginResult.accessToken)
                        }

                        // A cancelled login shows nothing and never invokes returnBack.
                        override fun onCancel() {}
                        override fun onError(exception: FacebookException) {
                            showToast(activity, exception.message ?: "")
                        }
                    })
                }
            }
        } else {
            // Initialization is started here but no login is attempted, so loginDetail has to be
            // called again afterwards.
            showToast(activity, "Facebook sdk not initialized")
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
    }

    /**
     * Chains the requests so the business token is fetched only after the profile request has
     * returned.
     */
    private fun getFacebookDetailInfo(accessToken: AccessToken) {
        //第一次请求数据，获取email，用户id，和名字
        GraphRequest.newMeRequest(accessToken) { jsonObject, graphResponse ->
            // 第二次请求数据，获取token_for_business
            val access = AccessToken.getCurrentAccessToken()
            val parameters = Bundle()
            parameters.putString("fields", "token_for_business")
            // Uses the SDK's current access token rather than the accessToken parameter.
            val request = GraphRequest(
                access,
                "/me?fields=token_for_business",
                parameters,
                HttpMethod.GET,
                GraphRequest.Callback { response ->
                    val tokenBusiness = response.jsonObject?.optString("token_for_business")
                    // tokenBusiness is null only when the second response has no JSON body,
                    // because optString yields an empty string for a missing key.
                    if (response != null && response.jsonObject != null && tokenBusiness != null) {
                        // Profile values come from the first response; a missing email or name
                        // becomes "".
                        val email = jsonObject?.optString("email")
                        val name = jsonObject?.optString("name")
                        loginType = LoginTypeFacebook(tokenBusiness).apply {
                            this.email = email ?: ""
                            nickName = name ?: ""
                        }
                        loginType?.let {
                            returnBack.invoke(it)
                        }
                    } else {
                        showToast(activity, activity.getString(R.string.bbg_text_facebook_login_fail))
                    }
                }
            )

            // Started inside the first callback, so it always runs after the profile request
            // finishes.
            request.executeAsync()
        }.apply {
            // The fields are set through apply before the first executeAsync, so they go out with
            // the profile request.
            val bundle = Bundle()
            bundle.putString("fields", "id, first_name, name, last_name, email")
            parameters = bundle
        }.executeAsync()
    }
}
