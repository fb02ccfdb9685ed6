/*
 * Base class for login providers. doLogin stores the callback in returnBack and then runs the
 * subclass's loginDetail, which reports its result through returnBack.
 */
package com.draviza.sdk.model

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.draviza.sdk.ui.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class LoginOperation {

    abstract fun loginDetail()
    abstract fun activityResult(requestCode : Int, resultCode: Int,data : Intent?)
    /**
     * This is lateinit, so it throws UninitializedPropertyAccessException if it is used before
     * doLogin.
     */
    lateinit var returnBack: (r: Any) -> Unit
    fun doLogin(callback: (Any) -> Unit): LoginOperation {
        returnBack = callback
        loginDetail()
        return this
    }

    fun showToast(activity: Activity, message: String) {
        // Posts to the main thread, so it can be called from any thread, and it closes the loading
        // dialog before showing the toast.
        GlobalScope.launch(Dispatchers.Main) {
            LoadingDialog.dismiss()
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
