package com.draviza.sdk.model

import com.google.gson.JsonObject

/**
 * The server's answer: code 0 is success, desc its message, data its payload. HeaderInterceptor
 * turns an array payload into {"array": [...]}.
 */
class ResponseData {
    var code: Int = 0
    var desc: String = ""
    var data: JsonObject = JsonObject()
}
