/*
 * Reports a failed guest login by showing the message with its code appended, such as "Timeout
 * (500)", as a toast and publishing the same text as ON_LOGIN_FAILED.
 */
package com.draviza.sdk.user

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey

internal class GuestLoginErrorHandler(private val login: GuestUuidLogin) : (Int, String) -> Unit {

    override fun invoke(code: Int, error: String) {
        login.showToast(login.activity,"$error ($code)")
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, "$error ($code)")
    }
}
