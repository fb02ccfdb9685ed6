/*
 * Shows a single ProgressDialog held in LoadingDialog.mLoadingDialog, dismissing any earlier one
 * first; it does nothing once the activity is finishing or destroyed, and an empty msg shows
 * "Loading...".
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.app.ProgressDialog

fun showLoadingDialog(
    context: Activity,
    msg: String,
    cancelable: Boolean
) {
    if (context.isFinishing || context.isDestroyed) {
        return
    }
    try {
        // Errors while dismissing the previous dialog are ignored so the new one is still shown.
        if (LoadingDialog.mLoadingDialog != null) LoadingDialog.dismiss()
    }catch (e: Exception){}
    LoadingDialog.mLoadingDialog = ProgressDialog(context)
    if (msg.isEmpty()) LoadingDialog.mLoadingDialog?.setMessage("Loading...") else LoadingDialog.mLoadingDialog?.setMessage(
        msg
    )
    LoadingDialog.mLoadingDialog?.setCancelable(cancelable)
    LoadingDialog.mLoadingDialog?.show()
}
