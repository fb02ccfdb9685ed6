/*
 * Gson fills this in AreaOperation.init; missing keys keep these defaults.
 */
package com.draviza.sdk.model

import java.io.Serializable

/**
 * Client configure from v1/system/client/configure, kept under SharePrefUtil.SP_SDK_CONFIG.
 */
class SDKConfig : Serializable {
    var isWindowEnable: Boolean = false
    var gameManualUrl: String = ""
    var fbAppFansUrl: String = ""
    var fbWebFansUrl: String = ""
    var bhmtUrl: String = ""
    /**
     * Also saved alone under SP_FAQ_URL.
     */
    var faqUrl: String = ""
}
