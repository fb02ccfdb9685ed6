package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/**
 * A Facebook login by its access token; an inheriting guest also sends its device account.
 */
class LoginTypeFacebook2(var token: String) : LoginType(OpenType.FACEBOOK) {
    var account: String = ""
}
