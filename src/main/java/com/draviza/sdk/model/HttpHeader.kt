/*
 * Keeps the header values for HTTP requests as shared mutable fields of a singleton. toString
 * joins them into one comma-separated name=value line, where null fields print as "null". The two
 * tokens are left out completely when they are null, and baseUrl never appears. For example, with
 * accessToken "a" and refreshToken null, the line ends "...,osVersion=x,accessToken=a,sign=s".
 */
package com.draviza.sdk.model

/**
 * http请求携带的header
 */
object HttpHeader {

    var gameId: String? = null
    var packageId: String? = null

    var channelId: String? = null
    var adId: String? = null
    var versionId: String = "1"
    var v: String? = null
    var areaId: String? = null
    var devUniqueId: String? = null
    /**
     * 操作系统类  示例 android
     */
    var os: String = "android"
    var osVersion: String? = null
    var model: String? = null
    var sign: String? = null

    var accessToken: String? = null

    var refreshToken: String? = null

    var baseUrl: String = ""

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("gameId=").append(gameId).append(",packageId=").append(packageId)
            .append(",channelId=").append(channelId).append(",adId=")
            .append(adId).append(",versionId=")
            .append(versionId).append(",devUniqueId=").append(devUniqueId).append(",areaId=")
            .append(areaId).append(",model=").append(model).append(",v=").append(v).append(",os=")
            .append(os).append(",osVersion=").append(osVersion)

        // Tokens are gathered in their own buffer, so a null token adds nothing to the line.
        val token = StringBuffer()
        if (accessToken != null) {
            token.append(",accessToken=")
            token.append(accessToken)
        }
        if (refreshToken != null) {
            token.append(",refreshToken=")
            token.append(refreshToken)
        }
        buffer.append(token)
        buffer.append(",sign=").append(sign)
        return buffer.toString()
    }
}
