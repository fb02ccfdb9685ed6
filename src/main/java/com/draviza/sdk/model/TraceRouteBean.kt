package com.draviza.sdk.model

/**
 * Results of a trace route, one TraceRouteDataBean per hop.
 */
class TraceRouteBean {
    class TraceRouteDataBean(val hop: Int, val ip: String, val time: Long) {
        override fun toString(): String = "$hop  $ip  ${time}ms"
    }
}
