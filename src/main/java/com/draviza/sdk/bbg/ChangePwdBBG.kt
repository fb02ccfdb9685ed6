package com.draviza.sdk.bbg

/**
 * Body of the password change: both passwords as MD5, and the token of a verified phone.
 */
class ChangePwdBBG {
    var password: String = ""
    var newPassword: String = ""
    var oldPhoneValidatedToken: String = ""
}
