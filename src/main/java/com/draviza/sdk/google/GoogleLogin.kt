/*
 * Signs the user in with a Google account after bringing the device's security provider up to
 * date, then passes a LoginTypeGoogle with ID, email and name to returnBack. loginDetail starts
 * ProviderInstaller. On success, doGoogleAccountLogin connects a GoogleApiClient and launches the
 * sign-in screen, whose result comes back through activityResult. A resolvable install error shows
 * an error dialog, and that dialog's result arms retryProviderInstall, which onPostResume uses to
 * try the install once more.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.LoadingDialog
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.security.ProviderInstaller

class GoogleLogin(var activity: Activity) : LoginOperation(),
    ProviderInstaller.ProviderInstallListener {
    /**
     * The signed-in account, kept so a later loginDetail call returns it without another sign-in.
     */
    var loginType: LoginTypeGoogle? = null
    /**
     * Set when the provider error dialog returns and consumed by onPostResume.
     */
    private var retryProviderInstall: Boolean = false
    val MAPI_GOOGLE_PLUS_LOGIN_RC = 19872
    private val ERROR_DIALOG_REQUEST_CODE = 192837
    // The client of the sign-in under way, disconnected once its result is back.
    private var client: GoogleApiClient? = null

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result from the error dialog counts, whatever resultCode says, so the install is
        // retried on the next resume.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE)
            retryProviderInstall = true
        if (requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            client?.disconnect()
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result == null)
                showToast(activity, activity.getString(R.string.bbg_text_google_login_fail))
            else if (result.isSuccess) {
                val signInAccount = result.signInAccount
                // An account without an ID is treated as a failure, and the status code is
                // appended to the message.
                if (signInAccount != null && signInAccount.id != null) {
                    loginType = LoginTypeGoogle(signInAccount.id!!).apply {
                        email = signInAccount.email ?: ""
                        nickname = signInAccount.displayName ?: ""
                    }
                    loginType?.let { returnBack(it) }
                } else
                    showToast(
                        activity,
                        activity.getString(R.string.bbg_text_google_login_fail) + result.status?.statusCode
                    )

            } else
                showToast(
                    activity,
                    activity.getString(R.string.bbg_text_google_login_fail) + result?.status?.statusCode
                )
        }
    }


    override fun loginDetail() {
        if (loginType == null) {
            ProviderInstaller.installIfNeededAsync(activity, this)
        } else
            loginType?.let { returnBack(it) }
    }

    fun doGoogleAccountLogin() {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
            .requestId().requestProfile()
        val gso = builder.build()
        val client = GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()
        this.client = client
        client.registerConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {

            override fun onConnected(bundle: Bundle?) {
                // Signing out first clears the cached account, so the account picker is shown each
                // time rather than reusing the last choice.
                Auth.GoogleSignInApi.signOut(client)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(client)
                activity.startActivityForResult(signInIntent, MAPI_GOOGLE_PLUS_LOGIN_RC)
            }

            override fun onConnectionSuspended(cause: Int) {
                showToast(activity, "Google onConnection Suspended:$cause")
            }
        })
        client.connect()
    }

    override fun onProviderInstalled() = doGoogleAccountLogin()

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        // Only an error the user can resolve, with Play services present, gets the error dialog.
        // Other cases go straight to onProviderInstallerNotAvailable.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
            if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode))
                GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, ERROR_DIALOG_REQUEST_CODE) {
                    onProviderInstallerNotAvailable()
                }
            else
                onProviderInstallerNotAvailable()
        else
            onProviderInstallerNotAvailable()
        // Runs on each failure path, including right after the error dialog is shown.
        LoadingDialog.dismiss()
    }

    fun onPostResume(context: Context) {
        if (retryProviderInstall)
            ProviderInstaller.installIfNeededAsync(context, this)
        // Cleared whether or not a retry ran, so each error dialog leads to at most one retry.
        retryProviderInstall = false
    }

    private fun onProviderInstallerNotAvailable() {
    }

}
