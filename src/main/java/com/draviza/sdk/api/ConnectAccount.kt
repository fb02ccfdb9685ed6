/*
 * Runs the SDK's account flows (cached-token login, login per provider, phone
 * register/reset/bind/unbind, third-party bind/unbind and binding-status lookup) through the
 * provider classes and V3ApiManager requests. Each public entry picks a LoginOperation for the
 * requested type, and its private twin calls doLogin with a callback that serializes the
 * provider's result with Gson and posts it to the matching endpoint. Outcomes go out as
 * EventPublisher events, toasts or SharedPreferences writes. The operation last started is kept in
 * one shared field, so the host must forward onActivityResult to this object for that provider to
 * finish.
 */
package com.draviza.sdk.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.google.GoogleLogin2
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.ui.ConfirmDialog
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.user.Tw2BindActivity
import com.draviza.sdk.user.Tw2GuestLogin
import com.draviza.sdk.user.Tw2LoginActivity
import com.draviza.sdk.user.Tw2PhoneLogin
import com.draviza.sdk.user.Tw2PhoneRegister
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

/**
 * 帳號綁定與登錄
 */
object ConnectAccount {
    /**
     * The operation from the most recent doLogin call; each login, phone, bind or unbind call
     * overwrites it, and onActivityResult forwards to it, so only the latest flow receives
     * activity results.
     */
    private var loginOperation: LoginOperation? = null

    /**
     * 顯示隱私權協議
     */
    fun showProtocol(activity: Activity) {
        // The dialog appears when nothing is stored or the stored value is false; a stored true,
        // or any non-Boolean value, skips it.
        val isAgree = SharePrefUtil.readObject(activity, SharePrefUtil.SP_AGREEMENT_KEY)
        if (isAgree == null || isAgree is Boolean && !isAgree) {
            ConfirmDialog.showProtocolDialog(activity)
        }
    }

    /**
     * 使用快取的身分登錄
     */
    fun login(activity: Activity) {
        // Only a stored CurrentLoginUser counts; null or any other stored type falls through to
        // the login screen.
        val currentLoginUser =
            SharePrefUtil.readObject(activity, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (currentLoginUser is CurrentLoginUser) {
            // The shared header token is set to the cached one before the refresh request is
            // built, then replaced by the new token on success.
            CommonApiManager.retrofit(V3ApiManager) { request ->
                HttpHeader.accessToken = currentLoginUser.accessToken
                request.setApi(V3ApiManager.service.forceRefreshToken())
                request.onSuccess {
                    // If the response has no accessToken, nothing is saved or published and the
                    // callback ends silently.
                    val token = it.data.get("accessToken")?.asString
                    if (token != null) {
                        HttpHeader.accessToken = token
                        currentLoginUser.accessToken = token
                        // The refreshed token is written back into the cached user, so the next
                        // cached login starts from it.
                        SharePrefUtil.saveObject(
                            activity,
                            SharePrefUtil.SP_CURRENT_LOGIN_USER,
                            currentLoginUser
                        )
                        // ON_LOGIN_SUCCESS is published twice, first with the token alone and then
                        // with userId and token, so listeners of either argument shape are
                        // notified.
                        EventPublisher.instance()
                            .publish(SDKEventKey.ON_LOGIN_SUCCESS, currentLoginUser.accessToken)
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_LOGIN_SUCCESS,
                            currentLoginUser.userId,
                            currentLoginUser.accessToken
                        )
                    }
                }
                // A TOKEN_VALID code is treated as success: the cached token is published
                // unchanged and nothing is saved.
                request.onFailed { code, msg ->
                    if (code == ResponseCode.TOKEN_VALID) {
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_LOGIN_SUCCESS,
                            currentLoginUser.accessToken
                        )
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_LOGIN_SUCCESS,
                            currentLoginUser.userId,
                            currentLoginUser.accessToken
                        )
                    } else {
                        // The toast is posted to the UI thread, since this callback may run
                        // elsewhere; the login screen is then opened for a fresh sign-in.
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.bbg_tips_account_exception),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                        activity.startActivity(Intent(activity, Tw2LoginActivity::class.java))
                    }
                }
            }
        } else {
            // With no cached user, the login screen is opened.
            activity.startActivity(Intent(activity, Tw2LoginActivity::class.java))
        }
    }

    /**
     * 依據身分類型進行登錄
     */
    fun login(activity: Activity, openType: String) {
        // Maps the open type to its provider operation; an unknown type returns with no action.
        val operation = when (openType) {
            OpenType.DEVICE -> {
                Tw2GuestLogin(activity)
            }
            OpenType.FACEBOOK -> {
                FacebookLogin2(activity)
            }
            OpenType.GOOGLE -> {
                GoogleLogin2(activity)
            }
            OpenType.MOBILE -> {
                Tw2PhoneLogin(activity)
            }
            OpenType.HUAWEI -> {
                // Huawei login is loaded by reflection, so the class is looked up only when
                // requested; if it is absent, Class.forName throws ClassNotFoundException.
                val huaweiClass = Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
                val constructor = huaweiClass.getConstructor(Activity::class.java)
                constructor.newInstance(activity) as LoginOperation
            }
            else -> {
                return
            }
        }
        // The second mapping gives the name used in the success message, e.g. OpenType.MOBILE
        // gives "phone", which is later matched as "PHONE".
        val type = when (openType) {
            OpenType.DEVICE -> {
                "device"
            }
            OpenType.FACEBOOK -> {
                "facebook"
            }
            OpenType.GOOGLE -> {
                "google"
            }
            OpenType.MOBILE -> {
                "phone"
            }
            OpenType.HUAWEI -> {
                "huawei"
            }
            else -> {
                return
            }
        }
        login(activity, operation, type)
    }

    /**
     * 進行登錄
     * @param type 登錄方式名稱
     */
    private fun login(activity: Activity, operation: LoginOperation, type: String) {
        // doLogin takes the callback run once the provider yields its login data; that data is
        // turned into a JSON tree and posted to v3login.
        loginOperation = operation.doLogin { loginType ->
            LoadingDialog.show(activity)
            CommonApiManager.retrofit(V3ApiManager) { request ->
                request.setApi(V3ApiManager.service.v3login(Gson().toJsonTree(loginType)))
                request.onSuccess { response ->
                    // 若未收到 ID 就補上 userId
                    val currentLoginUser = Gson().fromJson(response.data, CurrentLoginUser::class.java)
                    // When the server sends no id, userId is copied into it, so the Firebase
                    // user-id event below gets a value.
                    if (currentLoginUser.id == null) {
                        currentLoginUser.id = currentLoginUser.userId
                    }
                    // 通知目前使用者 ID
                    EventPublisher.instance().publish(
                        SDKEventKey.ON_SDK_FIREBASE_USER_ID,
                        currentLoginUser.id.toString()
                    )
                    // 判斷是否為建立帳號
                    if (currentLoginUser.isCreate == 1) {
                        // isCreate == 1 marks a newly created account; a registration event is
                        // logged with the account's openType under "from".
                        val parameters = Bundle()
                        parameters.putString("from", currentLoginUser.openType)
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_SDK_EVENT_LOG,
                            activity, SDKParamKey.EVENT_COMPLETED_REGISTRATION,
                            parameters
                        )
                    }
                    // The user, access token and refresh token are saved separately; both tokens
                    // must be present in the response, as the !! operators throw otherwise.
                    SharePrefUtil.saveObject(
                        activity,
                        SharePrefUtil.SP_CURRENT_LOGIN_USER,
                        currentLoginUser
                    )
                    SharePrefUtil.saveObject(
                        activity,
                        SharePrefUtil.SP_CURRENT_ACCESS_TOKEN,
                        currentLoginUser.accessToken!!
                    )
                    SharePrefUtil.saveObject(
                        activity,
                        SharePrefUtil.SP_CURRENT_REFRESH_TOKEN,
                        currentLoginUser.refreshToken!!
                    )
                    // As in the cached login, success is published once with the token and once
                    // with userId and token.
                    EventPublisher.instance().publish(
                        SDKEventKey.ON_LOGIN_SUCCESS,
                        currentLoginUser.accessToken
                    )
                    EventPublisher.instance().publish(
                        SDKEventKey.ON_LOGIN_SUCCESS,
                        currentLoginUser.userId,
                        currentLoginUser.accessToken
                    )
                    // The loading dialog is closed here; a phone login's own dialog is closed as
                    // well.
                    LoadingDialog.dismiss()
                    (operation as? Tw2PhoneLogin)?.dismissDialog()
                    // 顯示成功訊息並關閉登錄頁
                    if (activity is Tw2LoginActivity) {
                        // The type is upper-cased before matching, e.g. "google" becomes "GOOGLE"
                        // and is shown as is; the device branch matches only when OpenType.DEVICE
                        // equals the upper-cased type.
                        val displayName = when (type.uppercase()) {
                            OpenType.DEVICE -> activity.getString(R.string.bbg_text_login_device)
                            "PHONE" -> activity.getString(R.string.bbg_text_activity_bind_mobile)
                            else -> type.uppercase()
                        }
                        // Only a Tw2LoginActivity shows the message and finishes; other hosts only
                        // receive the events.
                        val message =
                            activity.getString(R.string.bbg_text_dialog_confirm_bind_success, displayName)
                        activity.showToastInfo(message)
                        activity.finish()
                    }
                }
                // On failure the loading dialog closes and a toast shows message and code, e.g.
                // "Invalid (1001)".
                request.onFailed { code, message ->
                    LoadingDialog.dismiss()
                    activity.runOnUiThread {
                        Toast.makeText(activity, "$message ($code)", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * 手機操作
     * @param type 註冊、找回密碼、綁定、解除綁定
     */
    fun phoneOperate(activity: Activity, type: String) {
        // The scene type is given both to the phone form and to the private method that picks the
        // endpoint.
        val operation = Tw2PhoneRegister(activity, type)
        phoneOperate(activity, operation, type)
    }

    private fun phoneOperate(activity: Activity, operation: LoginOperation, type: String) {
        // Like the private login, but the endpoint depends on the phone scene.
        loginOperation = operation.doLogin { loginType ->
            LoadingDialog.show(activity)
            CommonApiManager.retrofit(V3ApiManager) { request ->
                when (type) {
                    // Each scene maps to its own endpoint; any other scene returns from the
                    // builder block before an API or callbacks are set.
                    PhoneScenes.REGISTER -> {
                        request.setApi(V3ApiManager.service.v3register(Gson().toJsonTree(loginType)))
                    }
                    PhoneScenes.PWD -> {
                        request.setApi(V3ApiManager.service.v3forgetPwd(Gson().toJsonTree(loginType)))
                    }
                    PhoneScenes.BIND -> {
                        request.setApi(V3ApiManager.service.v3bindAccount(Gson().toJsonTree(loginType)))
                    }
                    PhoneScenes.UNBIND -> {
                        request.setApi(V3ApiManager.service.v3unbindAccount(Gson().toJsonTree(loginType)))
                    }
                    else -> return@retrofit
                }
                // Success behavior differs by scene: register and password reset show a toast only
                // in Tw2LoginActivity, while bind and unbind publish events tagged with
                // OpenType.MOBILE.
                request.onSuccess {
                    LoadingDialog.dismiss()
                    (operation as? Tw2PhoneRegister)?.dismissDialog()
                    when (type) {
                        PhoneScenes.REGISTER -> {
                            (activity as? Tw2LoginActivity)?.showToastInfo(
                                activity.getString(R.string.bbg_title_register) + activity.getString(
                                    R.string.bbg_text_success
                                )
                            )
                        }
                        PhoneScenes.PWD -> {
                            (activity as? Tw2LoginActivity)?.showToastInfo(
                                activity.getString(R.string.bbg_title_reset_password) + activity.getString(
                                    R.string.bbg_text_success
                                )
                            )
                        }
                        PhoneScenes.BIND -> {
                            EventPublisher.instance()
                                .publish(SDKEventKey.BIND_ACCOUNT_SUCCESS, OpenType.MOBILE)
                        }
                        PhoneScenes.UNBIND -> {
                            EventPublisher.instance()
                                .publish(SDKEventKey.UNBIND_ACCOUNT_SUCCESS, OpenType.MOBILE)
                        }
                    }
                }
                // Failures close the loading dialog and toast "message (code)" for every scene.
                request.onFailed { code, message ->
                    LoadingDialog.dismiss()
                    activity.runOnUiThread {
                        Toast.makeText(activity, "$message ($code)", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * 綁定
     */
    fun bindAccount(activity: Activity) {
        // Opens the binding screen; the provider-specific bind calls below take an open type
        // instead.
        activity.startActivity(Intent(activity, Tw2BindActivity::class.java))
    }

    /**
     * 綁定帳號
     */
    fun bindAccount(activity: Activity, openType: String) {
        // Only Facebook, Google and Huawei can be bound here; any other type returns without
        // action, and mobile binding goes through the BIND scene of phoneOperate.
        val operation = when (openType) {
            OpenType.FACEBOOK -> {
                FacebookLogin2(activity)
            }
            OpenType.GOOGLE -> {
                GoogleLogin2(activity)
            }
            OpenType.HUAWEI -> {
                // Same reflective Huawei lookup as in login, with the same exception if the class
                // is missing.
                val huaweiClass = Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
                val constructor = huaweiClass.getConstructor(Activity::class.java)
                constructor.newInstance(activity) as LoginOperation
            }
            else -> {
                return
            }
        }
        // The raw open type is passed on and upper-cased only in the success event.
        bindAccount(activity, operation, openType)
    }

    private fun bindAccount(activity: Activity, operation: LoginOperation, openType: String) {
        // No loading dialog or toast is shown; the caller learns the result only from
        // BIND_ACCOUNT_SUCCESS or BIND_ACCOUNT_FAIL.
        loginOperation = operation.doLogin { loginType ->
            CommonApiManager.retrofit(V3ApiManager) { request ->
                request.setApi(V3ApiManager.service.v3bindAccount(Gson().toJsonTree(loginType)))
                // The success event carries the upper-cased open type, e.g. "google" becomes
                // "GOOGLE".
                request.onSuccess {
                    EventPublisher.instance()
                        .publish(SDKEventKey.BIND_ACCOUNT_SUCCESS, openType.uppercase())
                }
                // The failure event carries "message (code)" as its text.
                request.onFailed { code, message ->
                    EventPublisher.instance()
                        .publish(SDKEventKey.BIND_ACCOUNT_FAIL, "$message ($code)")
                }
            }
        }
    }

    /**
     * 解除綁定
     */
    fun unbindAccount(activity: Activity, openType: String) {
        // The same three providers as binding are supported; others return without action.
        val operation = when (openType) {
            OpenType.FACEBOOK -> {
                FacebookLogin2(activity)
            }
            OpenType.GOOGLE -> {
                GoogleLogin2(activity)
            }
            OpenType.HUAWEI -> {
                val huaweiClass = Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
                val constructor = huaweiClass.getConstructor(Activity::class.java)
                constructor.newInstance(activity) as LoginOperation
            }
            else -> {
                return
            }
        }
        unbindAccount(activity, operation, openType)
    }

    private fun unbindAccount(activity: Activity, operation: LoginOperation, openType: String) {
        // Mirrors the private bindAccount, but posts to v3unbindAccount and publishes the unbind
        // events.
        loginOperation = operation.doLogin { loginType ->
            CommonApiManager.retrofit(V3ApiManager) { request ->
                request.setApi(V3ApiManager.service.v3unbindAccount(Gson().toJsonTree(loginType)))
                request.onSuccess {
                    EventPublisher.instance()
                        .publish(SDKEventKey.UNBIND_ACCOUNT_SUCCESS, openType.uppercase())
                }
                request.onFailed { code, message ->
                    EventPublisher.instance()
                        .publish(SDKEventKey.UNBIND_ACCOUNT_FAIL, "$message ($code)")
                }
            }
        }
    }

    /**
     * 取得繼承帳號狀態，並設定至 [BindingStatus]
     */
    fun obtainBindingStatus(activity: Activity) {
        // Fills BindingStatus from the server list: null means unbound and a string means bound,
        // with the nickname or "" when none is given.
        CommonApiManager.retrofit(V3ApiManager) { request ->
            request.setApi(V3ApiManager.service.v3inheritancesStatus())
            request.onSuccess { response ->
                val listJson = response.data.get("array")?.asJsonArray
                if (listJson != null) {
                    for (json in listJson) {
                        // Entries without an openType are skipped, and types not in the list keep
                        // their earlier BindingStatus value.
                        val openType = json.asJsonObject?.get("openType")?.asString
                        if (openType != null) {
                            when (openType) {
                                OpenType.FACEBOOK -> {
                                    // A bindStatus that is missing or not true counts as unbound,
                                    // e.g. {openType, bindStatus:false} sets the field to null.
                                    val isBind =
                                        json.asJsonObject?.get("bindStatus")?.asBoolean == true
                                    BindingStatus.FACEBOOK = if (isBind) {
                                        json.asJsonObject?.get("nickName")?.asString ?: ""
                                    } else {
                                        null
                                    }
                                }
                                OpenType.GOOGLE -> {
                                    val isBind =
                                        json.asJsonObject?.get("bindStatus")?.asBoolean == true
                                    BindingStatus.GOOGLE = if (isBind) {
                                        json.asJsonObject?.get("nickName")?.asString ?: ""
                                    } else {
                                        null
                                    }
                                }
                                OpenType.MOBILE -> {
                                    val isBind =
                                        json.asJsonObject?.get("bindStatus")?.asBoolean == true
                                    BindingStatus.MOBILE = if (isBind) {
                                        json.asJsonObject?.get("nickName")?.asString ?: ""
                                    } else {
                                        null
                                    }
                                }
                                OpenType.HUAWEI -> {
                                    val isBind =
                                        json.asJsonObject?.get("bindStatus")?.asBoolean == true
                                    BindingStatus.HUAWEI = if (isBind) {
                                        json.asJsonObject?.get("nickName")?.asString ?: ""
                                    } else {
                                        null
                                    }
                                }
                            }
                        }
                    }
                    // Success is published once, after every entry has been applied, so listeners
                    // read a fully updated BindingStatus.
                    EventPublisher.instance().publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS)
                } else {
                    EventPublisher.instance()
                        .publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL, "return status json error")
                }
            }
            request.onFailed { code, message ->
                EventPublisher.instance()
                    .publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL, "$message ($code)")
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult so the active provider can finish
     * its flow; it does nothing before any operation has been started.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginOperation?.activityResult(requestCode, resultCode, data)
    }
}
