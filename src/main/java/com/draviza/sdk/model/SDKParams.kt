package com.draviza.sdk.model

/**
 * @Description: SDK 外部参数
 */
class SDKParams : HashMap<String, String>()
