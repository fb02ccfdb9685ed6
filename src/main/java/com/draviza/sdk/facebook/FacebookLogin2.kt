/*
 * Runs a Facebook login and reports success at once with the raw access token string, without any
 * Graph request. On success it wraps the token in LoginTypeFacebook2, caches it in loginType and
 * passes it to returnBack, and later calls reuse that cached value. When isInherit is true, the
 * result is marked OpenType.GUEST and its account is set from DeviceUtil.getUUID. Login results
 * reach the callback only if the host forwards them to activityResult.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.DeviceUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.util.Arrays

class FacebookLogin2 constructor(var activity: Activity, var isInherit: Boolean = false) : LoginOperation() {
    val MAPI_FACEBOOK_LOGIN_RC = 64206
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    var loginType: LoginTypeFacebook2? = null

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying any other request code are dropped.
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            // A cached login skips the Facebook flow entirely.
            loginType?.let {
                returnBack.invoke(it)
            } ?: run {
                LoginManager.getInstance().run {
                    // Ends any current Facebook session before the new login.
                    logOut()
                    logInWithReadPermissions(activity, Arrays.asList("email"))
                    defaultAudience = DefaultAudience.FRIENDS
                    loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK

                    registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            LoginTypeFacebook2(loginResult.accessToken.token).apply {
                                // With isInherit set, the Facebook token is still used, but the
                                // result is labelled as a guest keyed to the device id.
                                if (isInherit) {
                                    openType = OpenType.GUEST
                                    account = DeviceUtil.getUUID(activity)
                                }
                                // Caching happens before returnBack, so a later loginDetail call
                                // returns this same object.
                                loginType = this
                                loginType?.let {
                                    returnBack.invoke(it)
                                }
                            }
                        }

                        override fun onError(exception: FacebookException) {
                            showToast(activity, exception.message ?: "")
                        }

                        // Cancelling leaves loginType null and reports nothing.
                        override fun onCancel() {

                        }
                    })
                }
            }
        } else {
            showToast(activity, "Facebook sdk not initialized")
            // No login follows initialization; the caller must call loginDetail again.
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
    }
}
