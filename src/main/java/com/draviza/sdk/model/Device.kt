package com.draviza.sdk.model

/**
 * Process-wide device identifiers; each stays an empty string until assigned.
 */
object Device {
    var googleAdId :String = ""
    var imei :String = ""
    var androidId :String = ""
    var serial :String = ""
    var uuid :String = ""
}
