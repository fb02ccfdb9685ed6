/*
 * Holds a trace response's success flag, code, description and timestamp.
 */
package com.draviza.sdk.analytics.model

class TraceResponse {

    var successful: Boolean = false

    var code: Int = 1

    var desc: String = ""

    var timestamp: String = ""
}
