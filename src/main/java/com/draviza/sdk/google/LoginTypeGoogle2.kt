package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/**
 * A Google login by its ID token; an inheriting guest also sends its device account.
 */
class LoginTypeGoogle2(var token: String) : LoginType(OpenType.GOOGLE) {
    var account: String = ""
}
