/*
 * Runs a Google sign-in that ends in an ID token, wrapped in a LoginTypeGoogle2 and handed to the
 * callback set by doLogin. loginDetail returns a cached result if there is one; otherwise it asks
 * ProviderInstaller to update the security provider asynchronously, and on success
 * doGoogleAccountLogin connects a GoogleApiClient and launches the sign-in screen. The host
 * activity must forward its activity results to activityResult and its post-resume to
 * onPostResume. The sign-in request code completes the login, while the error-dialog request code
 * sets a retry flag that onPostResume consumes.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.DeviceUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.security.ProviderInstaller

class GoogleLogin2(
    var activity: Activity,
    var isInherit : Boolean = false): LoginOperation(),
    ProviderInstaller.ProviderInstallListener {

    /**
     * Request code of the sign-in activity; activityResult only parses results carrying this code.
     */
    val MAPI_GOOGLE_PLUS_LOGIN_RC = 19872
    var loginType : LoginTypeGoogle2? = null
    // The client of the sign-in under way, disconnected once its result is back.
    private var client: GoogleApiClient? = null
    /**
     * The two request-code checks are independent, and any other code is ignored.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            retryProviderInstall = true
        }

        if (requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            // The client is disconnected before the result is read, so every sign-in builds a new
            // client in doGoogleAccountLogin.
            client?.disconnect()
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if(result == null){
                showToast(activity,activity.getString(R.string.bbg_text_google_login_fail))
            } else if (result.isSuccess) {
                val signInAccount = result.signInAccount
                // An account without an ID token gets the "client_id is error" toast, since
                // requestIdToken relies on the default_web_client_id string.
                if(signInAccount != null && signInAccount.idToken != null ) {
                    val idToken = signInAccount.idToken
                    val google = LoginTypeGoogle2(idToken!!)
                    // With isInherit set, the result is tagged GUEST and carries the device UUID
                    // as its account.
                    if(isInherit){//visitorToLogin
                        google.openType = OpenType.GUEST
                        google.account = DeviceUtil.getUUID(activity)
                    }
                    // Cached so a later loginDetail returns this result at once instead of signing
                    // in again.
                    loginType = google
                    returnBack(google)
                } else{
                    showToast(activity,"${activity.getString(R.string.bbg_text_google_login_fail)}client_id is error")
                }
            } else {
                // The failure text is followed directly by the status code, with no separator.
                showToast(activity,"${activity.getString(R.string.bbg_text_google_login_fail)}${result?.status?.statusCode}")
            }
        }
    }

    private var retryProviderInstall: Boolean = false
    private val ERROR_DIALOG_REQUEST_CODE = 192837

    override fun loginDetail() {
        if(loginType != null){
            returnBack(loginType!!)
        }else {
            ProviderInstaller.installIfNeededAsync(activity, this)
        }
    }

    /**
     * Looks the string up by name at runtime; getIdentifier returns 0 when no such string exists.
     */
    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun doGoogleAccountLogin() {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(getStringId(activity, "default_web_client_id")))
            .requestEmail()
            .build()
        val client = GoogleApiClient.Builder(activity)
            .addApi(Auth.GOOGLE_SIGN_IN_API,signInOptions).build()
        this.client = client

        client.registerConnectionCallbacks(object: GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                // Signing out first clears the last chosen account, so the user is asked to pick
                // one again.
                Auth.GoogleSignInApi.signOut(client)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(client)
                activity.startActivityForResult(signInIntent,MAPI_GOOGLE_PLUS_LOGIN_RC)
            }

            override fun onConnectionSuspended(cause: Int) {
                showToast(activity,"Google onConnection Suspended:$cause")
            }
        })
        client.connect()
    }

    override fun onProviderInstalled() {
        doGoogleAccountLogin()
    }

    /**
     * Each branch ends by dismissing the loading dialog. A resolvable error shows Play's dialog
     * under ERROR_DIALOG_REQUEST_CODE, which later sets retryProviderInstall through
     * activityResult.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        // Only with Play services present is the user offered a resolution dialog.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS){
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            if (googleApiAvailability.isUserResolvableError(errorCode)) {
                googleApiAvailability.showErrorDialogFragment(
                    activity,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    {
                        onProviderInstallerNotAvailable()
                    })
            } else {
                onProviderInstallerNotAvailable()
            }
        }else {
            onProviderInstallerNotAvailable()
        }
        LoadingDialog.dismiss()
    }

    /**
     * Retries the install at most once per error dialog; the flag is cleared even when no retry
     * runs.
     */
    fun onPostResume(context: Context) {
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(context, this)
        }
        retryProviderInstall = false
    }

    private fun onProviderInstallerNotAvailable() {
    }

}
