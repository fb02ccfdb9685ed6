package com.draviza.sdk.model

/**
 * Credentials of one login method, sent to the server as JSON.
 */
open class LoginType(var openType: String)
