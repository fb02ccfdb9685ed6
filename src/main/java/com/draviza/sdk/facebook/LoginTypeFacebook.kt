package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/**
 * A Facebook login by the user's token_for_business.
 */
class LoginTypeFacebook(var token: String) : LoginType(OpenType.FACEBOOK) {
    var email: String = ""
    var nickName: String = ""
}
