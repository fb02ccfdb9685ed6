package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/**
 * A Google login by the account id.
 */
class LoginTypeGoogle(var token: String) : LoginType(OpenType.GOOGLE) {
    var email: String = ""
    var nickname: String = ""
}
