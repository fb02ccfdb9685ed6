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
     * Maps SDK event numbers to status messages: 1 and 2 for init, 4 and 5 for login, 7, 8 and 9
     * for payment, 13 and 14 for logout, 42 and 43 for Facebook share.
     */
    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
        void onSdkInitSuccess() {
            showCallBackInfo("初始化成功");
        }

        @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
        void onSdkInitFailed(String mAny) {
            showCallBackInfo("初始化失败");
        }

        @Subscribe(event = SDKEventKey.ON_PAY_FAIL)
        void onSdkPayFail(int code, String message) {
            // Only the message is shown. The code argument is not used.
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
        void onSdkLoginSuccess(String s) {
            // The whole login result string is shown as the token.
            showCallBackInfo("登录成功,token=" + s);
        }
        @Subscribe(event = SDKEventKey.ON_LOGIN_FAILED)
        void onSdkLoginFailed(String mAny) {
            showCallBackInfo("登录失败：" + mAny);
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
        void onSdkLogoutSuccess() {
            showCallBackInfo("登出成功！");
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED)
        void onSdkLogoutFailed(String mAny) {
            showCallBackInfo("登出失败: " + mAny);
        }


        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
        void onFacebookShareSuccess() {
            showCallBackInfo("Facebook 分享成功");
        }
        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
        void onFacebookShareFailed(String any) {
            showCallBackInfo("Facebook 分享失败" + any);
        }
    };

    public void sdkInit(String mAny) {
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
        DraviZaSdk.defaultSdk().initSdk(UnityPlayer.currentActivity, params(mAny));
    }

    public void sdkAccountCenter(String mAny){
        DraviZaSdk.defaultSdk().openAccountCenter(UnityPlayer.currentActivity, params(mAny));
    };

    public void sdkLogin(String mAny) {
        DraviZaSdk.defaultSdk().login(UnityPlayer.currentActivity, params(mAny));
    }

    public void sdkPay(String mAny) {
        DraviZaSdk.defaultSdk().pay(UnityPlayer.currentActivity, params(mAny));
    }

    public void sdkLogout(String mAny) {
        DraviZaSdk.defaultSdk().logout(UnityPlayer.currentActivity, params(mAny));
    }

    public void sdkExitGame(String mAny){
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
    }

    public void sdkUploadRole(String mAny){
        DraviZaSdk.defaultSdk().submitRoleData(UnityPlayer.currentActivity, params(mAny));
    }

    public void sdkFaq(String mAny){
        DraviZaSdk.defaultSdk().openCustomerService(UnityPlayer.currentActivity, params(mAny));
    }

    void showCallBackInfo(String str){
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, str);
    }

    public void sdkOther(String mAny) {
        DraviZaSdk.defaultSdk().popupWindows(UnityPlayer.currentActivity, params(mAny));
    }

    /**
     * The JSON object's members as SDK params; an empty or broken string gives no params.
     */
    private static SDKParams params(String json) {
        SDKParams params = new SDKParams();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            // no params
        }
        return params;
    }
}
