package com.draviza.sdk.model

/**
 * What a phone verify code is for; sent to the server as "scenes".
 */
object PhoneScenes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val PWD = "forgetpwd"
    const val BIND = "bind"
    const val UNBIND = "unbind"
}
