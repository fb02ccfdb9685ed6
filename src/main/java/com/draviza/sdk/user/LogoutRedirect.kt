package com.draviza.sdk.user

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

/**
 * After a failed login: opens the login screen again in place of the current one.
 */
internal class LogoutRedirect(private val activity: BaseLoginActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.startActivity(Intent(activity, TwLoginActivity::class.java))
        activity.finish()
    }
}
