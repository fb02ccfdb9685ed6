/*
 * Keeps the Tw2BindActivity account-binding screen in step with SDK events. A status result
 * triggers updateStatus, bind and unbind successes show a toast and then call checkBindStatus, and
 * bind or unbind failures open a ConfirmDialog with the error text.
 */
package com.draviza.sdk.area;

import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.ui.ConfirmDialog;
import com.draviza.sdk.user.Tw2BindActivity;

public class Tw2EventReceiver extends SDKEventReceiver {
    private Tw2BindActivity inheritAndBindActivity;

    public Tw2EventReceiver(Tw2BindActivity bindActivity) {
        this.inheritAndBindActivity = bindActivity;
    }

    @Subscribe(event = SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS)
    void onSdkBindingStatusSuccess() {
        inheritAndBindActivity.updateStatus();
    }

    @Subscribe(event = SDKEventKey.BIND_ACCOUNT_SUCCESS)
    void onBindAccountSuccess(String type) {
        // The bind type fills the success string's format argument, whereas the unbind handler
        // puts the type in front of its message, followed by a space.
        inheritAndBindActivity.showToastInfo(inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, type));
        inheritAndBindActivity.checkBindStatus();
    }

    /**
     * Status failure has an empty body, so the screen keeps whatever status it last showed.
     */
    @Subscribe(event = SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL)
    void  onSdkBindingStatusFail(String errMessage){
    }

    @Subscribe(event = SDKEventKey.BIND_ACCOUNT_FAIL)
    void onBindAccountFail(String errMessage) {
        // The dialog title comes from a string resource, and the body is the SDK's error message
        // exactly as received.
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_in_info), errMessage);
    }

    @Subscribe(event = SDKEventKey.UNBIND_ACCOUNT_SUCCESS)
    void onUnbindAccountSuccess(String type) {
        inheritAndBindActivity.showToastInfo(type + " " + inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_unbind_success));
        inheritAndBindActivity.checkBindStatus();
    }

    @Subscribe(event = SDKEventKey.UNBIND_ACCOUNT_FAIL)
    void onUnbindAccountFail(String errMessage) {
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_out_info), errMessage);
    }

}
