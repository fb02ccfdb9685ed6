/*
 * Holds the JSON field names of a server reply and the status code values the network layer
 * compares against. Some codes are Int and others String, so a check only matches a value of the
 * same type.
 */
package com.draviza.sdk.model

internal object ResponseCode {
    val STATUS_CODE_KEY: String = "code"
    val RESULT_KEY: String = "data"
    val MSG_KEY: String = "desc"
    val SUCCESS_CODE = "0"
    val FAIL_CODE = "1"

    val ACCOUNT_OR_PWD_ERROR_CODE = "2"

    /**
     * token有效
     */
    val TOKEN_VALID = 110003

    /**
     * 需重新刷新token
     */
    val REFRESH_TOKEN = 110013

    /**
     * 没有携带token
     */
    val USER_TOKEN_NULL = 110112

    /**
     * google支付异常
     */
    val GOOGLE_BILLING_UNAVAILABLE = "10001"

    // 参数错误
    val PARAM_ERROR = 50001

    //用户不存在
    val USER_IS_NOT_EXIST = 510004

    //订单不存在
    val ORDER_IS_NOT_EXIST = 510024

    //订单重复
    val ORDER_EXIST = "510008"

    // 账号故已绑定
    val ACCOUNT_BIND_EXIST = 510018

    /**
     * Shares the value "2" with ACCOUNT_OR_PWD_ERROR_CODE, so a reply code alone cannot tell the
     * two apart.
     */
    val ACCOUNT_EXIST = ACCOUNT_OR_PWD_ERROR_CODE
}
