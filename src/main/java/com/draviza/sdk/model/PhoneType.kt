package com.draviza.sdk.model

/**
 * Mobile login data that always reports OpenType.MOBILE.
 */
data class PhoneType(
    var countryCode: String,
    var mobile: String,
    var password: String,
    var scenes: String ) : LoginType(OpenType.MOBILE) {
    var verifyCode: String? = null
    /**
     * This is copied from mobile at construction and does not follow later changes.
     */
    var account = mobile
}
