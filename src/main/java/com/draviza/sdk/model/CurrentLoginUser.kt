package com.draviza.sdk.model

import java.io.Serializable

/**
 * The logged-in user as the server returns it, kept under SharePrefUtil.SP_CURRENT_LOGIN_USER.
 */
class CurrentLoginUser : Serializable {
    var id: String? = null
    var userId: String? = null
    var uid: String? = null
    var openType: String? = null
    var account: String? = null
    var password: String? = null
    var nickName: String? = null
    var accessToken: String? = null
    var refreshToken: String? = null
    var mobile: String? = null
    var email: String? = null
    var auth: Boolean = false

    /**
     * 1 when this login created the account.
     */
    var isCreate: Int = 0
}
