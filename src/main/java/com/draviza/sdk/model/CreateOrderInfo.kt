package com.draviza.sdk.model

/**
 * Body of v1/orders.
 */
data class CreateOrderInfo(
    val roleId: String,
    val productId: String,
    val serverId: String,
    val currency: String,
    val money: String,
    val notifyUrl: String,
    val callbackInfo: String,
    val payType: String?
)
