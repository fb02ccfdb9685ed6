/*
 * Lets a Unity game drive the SDK: each public method turns its JSON string into SDKParams and
 * calls the matching DraviZaSdk method on UnityPlayer.currentActivity. sdkInit registers this
 * object's receiver before starting init, and that receiver turns SDK events into fixed text
 * messages sent back to Unity through showCallBackInfo. sdkExitGame unregisters the receiver,
 * after which its handlers no longer send results to Unity.
 */
package com.draviza.sdk;

import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.SDKParams;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Bridge for a Unity game: each method takes its parameters as one JSON string, and results go
 * back to the Unity object UNITY_OBJECT through its method UNITY_METHOD.
 */
public class DraviZaUnity {

    static final String UNITY_OBJECT = "DraviZaSDK";
    static final String UNITY_METHOD = "OnSdkCallback";

    /**
     * Each handler sends plain text, not JSON. On login success, for example, Unity gets
     * 登录成功,token= followed by the token. Init failure drops its reason, and pay failure drops its
     * code and sends only the message.
     */
    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
        void onSdkInitSuccess() {
            showCallBackInfo("初始化成功");
        }

        @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
        void onSdkInitFailed(String reason) {
            showCallBackInfo("初始化失败");
        }

        @Subscribe(event = SDKEventKey.ON_PAY_FAIL)
        void onSdkPayFail(int code, String message) {
            showCallBackInfo("支付失败:" + message);
        }

        @Subscribe(event = SDKEventKey.ON_PAY_CANCEL)
        void onSdkPayCancel() {
            showCallBackInfo("支付取消");
        }

        @Subscribe(event = SDKEventKey.ON_PAY_SUCCESS)
        void onSdkPaySuccess() {
            showCallBackInfo("支付成功");
        }

        @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
        void onSdkLoginSuccess(String token) {
            showCallBackInfo("登录成功,token=" + token);
        }
        @Subscribe(event = SDKEventKey.ON_LOGIN_FAILED)
        void onSdkLoginFailed(String reason) {
            showCallBackInfo("登录失败：" + reason);
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
        void onSdkLogoutSuccess() {
            showCallBackInfo("登出成功！");
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED)
        void onSdkLogoutFailed(String reason) {
            showCallBackInfo("登出失败: " + reason);
        }


        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
        void onFacebookShareSuccess() {
            showCallBackInfo("Facebook 分享成功");
        }
        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
        void onFacebookShareFailed(String reason) {
            showCallBackInfo("Facebook 分享失败" + reason);
        }
    };

    public void sdkInit(String json) {
        // Registered before initSdk, so an init result reported through the event system finds
        // this receiver already listening.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
        DraviZaSdk.defaultSdk().initSdk(UnityPlayer.currentActivity, params(json));
    }

    public void sdkAccountCenter(String json){
        DraviZaSdk.defaultSdk().openAccountCenter(UnityPlayer.currentActivity, params(json));
    };

    public void sdkLogin(String json) {
        DraviZaSdk.defaultSdk().login(UnityPlayer.currentActivity, params(json));
    }

    public void sdkPay(String json) {
        DraviZaSdk.defaultSdk().pay(UnityPlayer.currentActivity, params(json));
    }

    public void sdkLogout(String json) {
        DraviZaSdk.defaultSdk().logout(UnityPlayer.currentActivity, params(json));
    }

    public void sdkExitGame(String json){
        // The json argument is ignored. Unregistering also detaches DraviZaSdk's internal receiver
        // and calls exit on DraviZaKotlin.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
    }

    public void sdkUploadRole(String json){
        DraviZaSdk.defaultSdk().submitRoleData(UnityPlayer.currentActivity, params(json));
    }

    public void sdkFaq(String json){
        DraviZaSdk.defaultSdk().openCustomerService(UnityPlayer.currentActivity, params(json));
    }

    void showCallBackInfo(String message){
        // UnitySendMessage addresses a GameObject by name and a method on it. For the message to
        // arrive, a scene object named DraviZaSDK with an OnSdkCallback(string) method has to
        // exist.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message);
    }

    public void sdkOther(String json) {
        DraviZaSdk.defaultSdk().popupWindows(UnityPlayer.currentActivity, params(json));
    }

    /**
     * The JSON object's members as SDK params; an empty or broken string gives no params.
     */
    private static SDKParams params(String json) {
        SDKParams params = new SDKParams();
        try {
            // The constructor parses the whole string up front, so a parse error leaves params
            // empty rather than half filled. The key loop below throws no JSONException.
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each top-level value becomes a string. With {"amount":6,"role":"a"}, amount
                // becomes "6" and role becomes "a". A nested object arrives as its JSON text.
                params.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            // no params
        }
        return params;
    }
}
