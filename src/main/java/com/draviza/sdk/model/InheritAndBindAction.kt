/*
 * Names the inheritance, Twitter binding and status actions as compile-time constants, so every
 * place that sends or checks an action compares the same string.
 */
package com.draviza.sdk.model

object InheritAndBindAction {
    //继承
    const val ACTION_INHERITANCES_ACCOUNT = "action_inheritance_create"
    //推特激活绑定
    const val ACTION_TWITTER_BIND = "action_twitter_bind"
    const val ACTION_TWITTER_UNBIND = "action_twitter_unbind"
    //推特继承
    const val ACTION_TWITTER_INHERITANCES = "action_twitter_inheritance"

    const val ACTION_BINDING_STATUS = "action_binding_status"
    const val ACTION_CREATE_INHERITANCES_CODE = "action_create_inheritance_code"
    const val ACTION_OBTAIN_INHERITANCES_STATUS = "action_obtain_inheritance_status"
}
