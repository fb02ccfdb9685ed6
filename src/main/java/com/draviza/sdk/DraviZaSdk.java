/*
 * Gives game code one object for SDK operations such as init, login, pay, logout and role upload,
 * each handed to DraviZaKotlin.INSTANCE with the caller's Activity and SDKParams. Receivers passed
 * in by callers are kept in a synchronized list together with an internal receiver that feeds log
 * and user-id events back into DraviZaKotlin. Registering and unregistering come as a pair, and
 * unregistering ends with a call to exit on DraviZaKotlin.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.SDKParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single entry point for game code. Every call is forwarded to DraviZaKotlin.INSTANCE, and
 * instances are only obtained through defaultSdk().
 */
public class DraviZaSdk {

    /**
     * Wrapped with Collections.synchronizedList so that adds and removes from different threads
     * don't interleave. It holds the callers' receivers and the internal one.
     */
    private List<SDKEventReceiver> mSdkEventReceiverList = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    public void initSdk(final Activity activity, final SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.initSdk(activity,sdkParams);
    }

    public void login(Activity activity,SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.login(activity, sdkParams);
    }

    public void submitRoleData(Activity activity,SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.submitRoleData(activity, sdkParams);
    }

    public void pay(Activity activity,SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.pay(activity, sdkParams);
    }

    public void logout(Activity activity,SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.logout(activity, sdkParams);
    }
    public void openCustomerService(Activity activity,final SDKParams sdkParams){
        DraviZaKotlin.INSTANCE.openCustomerService(activity, sdkParams);
    }

    public void openAccountCenter(Activity activity, SDKParams sdkParams) {
        DraviZaKotlin.INSTANCE.openAccountCenter(activity, sdkParams);
    }

    public void popupWindows(Activity activity,SDKParams sdkParams){
        DraviZaKotlin.INSTANCE.popupWindows(activity, sdkParams);
    }

    public void share(Activity activity,SDKParams sdkParams){
        DraviZaKotlin.INSTANCE.share(activity, sdkParams);
    }


    private DraviZaSdk() {

    }

    /**
     * 注册SDKEventReceiver
     *
     * @param eventReceiver
     */

    public void registerSDKEventReceiver(SDKEventReceiver eventReceiver) {
        mSdkEventReceiverList.add(eventReceiver);
        // Each call also adds the internal receiver. Its field initializer has already run,
        // because all field initializers finish while the instance is being constructed, before
        // any method can be called on it.
        mSdkEventReceiverList.add(sdkEventReceiver);
    }

    /**
     * Internal receiver. Event 1001 forwards a log event with the last flag true, and event 1002
     * passes a user id to DraviZaKotlin.
     */
    private SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_SDK_EVENT_LOG)
        void addEvent(Activity activity, String eventName, Bundle params) {
            DraviZaKotlin.INSTANCE.addLogEvent(activity, eventName, params, true);
        }

        @Subscribe(event = SDKEventKey.ON_SDK_FIREBASE_USER_ID)
        void setUserId(String uid) {
            DraviZaKotlin.INSTANCE.setUserId(uid);
        }
    };

    /**
     * 注销SdkEventReceiver
     *
     * @param eventReceiver
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver eventReceiver) {
        mSdkEventReceiverList.remove(eventReceiver);
        // The internal receiver is removed and detached whichever receiver is passed in, and
        // exit() runs last, after both detaches.
        mSdkEventReceiverList.remove(sdkEventReceiver);
        eventReceiver.detach();
        sdkEventReceiver.detach();
        DraviZaKotlin.INSTANCE.exit();
    }

    /**
     * 上传数据
     */
    @Deprecated
    public void addLogEvent(Activity activity, String eventName, Bundle params) {
        // This is the same DraviZaKotlin call that the internal log handler makes, but with the
        // last flag false, so direct calls here and events taken by the internal receiver reach
        // addLogEvent with different flags.
        DraviZaKotlin.INSTANCE.addLogEvent(activity, eventName, params, false);
    }

    public void sendSdkEvent(int eventID, Object... args) {
        // The varargs are passed on as one Object array. What args must hold depends on eventID,
        // for example one String uid for the user-id event that the internal receiver handles.
        DraviZaKotlin.INSTANCE.sendSdkEvent(eventID,args);
    }


    public String getCurrentUserType(Activity activity){
        return DraviZaKotlin.INSTANCE.getCurrentUserType(activity);
    }

    public String getUniqueId(Activity activity) {
        return DraviZaKotlin.INSTANCE.getUniqueId(activity);
    }

    private static class SingleInstance {
        /**
         * The JVM initialises this holder once, on the first defaultSdk() call, so every call
         * returns the same object without explicit locking.
         */
        static final DraviZaSdk instance = new DraviZaSdk();
    }

    public static DraviZaSdk defaultSdk() {
        return SingleInstance.instance;
    }
}
