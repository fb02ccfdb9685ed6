package com.draviza.sdk.common

import com.draviza.sdk.model.LoginType

/**
 * A login again as the stored user; DRAVIZA accounts add their password.
 */
class LoginTypeCurrentUser(var account: String, openType: String) : LoginType(openType) {
    var password: String = ""
}
