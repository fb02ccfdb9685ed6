package com.draviza.sdk.user

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/**
 * A guest login by a device account; userUid is set when a stored user logs in again as a guest.
 */
class LoginTypeUuidGuest(var account: String) : LoginType(OpenType.DEVICE) {
    var userUid: String? = null
}
