package com.draviza.sdk.ui

import android.app.Activity
import android.app.ProgressDialog

/**
 * The one loading dialog shown around a request; showLoadingDialog does the showing.
 */
object LoadingDialog {
    var mLoadingDialog: ProgressDialog? = null

    fun show(activity: Activity, msg: String = "") {
        showLoadingDialog(activity, msg, false)
    }

    /**
     * Safe from any thread: Dialog.dismiss posts itself to the dialog's thread.
     */
    fun dismiss() {
        mLoadingDialog?.dismiss()
        mLoadingDialog = null
    }
}
