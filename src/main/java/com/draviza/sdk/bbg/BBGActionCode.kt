package com.draviza.sdk.bbg

/**
 * Request codes, extra keys and actions of the DRAVIZA account screens.
 */
object BBGActionCode {
    const val BBGPwdReset = 7001
    const val BBGRegister = "bbg_register"
    const val BBGAction = "bbg_action"
    const val BBGValidatedToken = "bbg_validated_token"

    const val BBGVerifyPhone = 1
    const val BBGBindPhone = 2
    const val BBGBindEmail = 3
    const val BBGChangePwd = 4
}
