package com.draviza.sdk.model

/**
 * A store purchase sent to v1/orders/{orderNum}/payments for verification.
 */
class UploadPayInfo {
    var orderNum: String? = null
    var payResult: String? = null
    var payToken: String? = null
    var signature: String? = null
    private var channelOrderNum: String? = null

    fun setChannelOrderNum(channelOrderNum: String?) {
        this.channelOrderNum = channelOrderNum
    }
}
