package com.draviza.sdk.util

import android.os.SystemClock
import com.draviza.sdk.model.TraceRouteBean

/**
 * Finds the hops to a host by pinging it with a rising TTL: each hop that drops the packet
 * answers from its own address, until the host itself replies.
 */
class TraceRouteUtil private constructor() {

    interface TraceRouteListener {
        fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean)
        fun onNetTraceFinished(status: Boolean)
    }

    fun startTraceRoute(host: String, listener: TraceRouteListener) {
        Thread {
            var reached = false
            for (ttl in 1..MAX_HOPS) {
                val start = SystemClock.elapsedRealtime()
                val output = ping(host, ttl) ?: break
                val ip = Regex("[Ff]rom ([^ :]+)").find(output)?.groupValues?.get(1) ?: "*"
                listener.onNetTraceUpdated(
                    TraceRouteBean.TraceRouteDataBean(ttl, ip, SystemClock.elapsedRealtime() - start)
                )
                reached = output.contains("bytes from")
                if (reached) break
            }
            listener.onNetTraceFinished(reached)
        }.start()
    }

    /**
     * The output of one ping with the given TTL, or null when ping cannot run.
     */
    private fun ping(host: String, ttl: Int): String? = try {
        val process = ProcessBuilder("ping", "-c", "1", "-W", "2", "-t", ttl.toString(), host)
            .redirectErrorStream(true).start()
        process.inputStream.bufferedReader().readText().also { process.waitFor() }
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val MAX_HOPS = 30
        private val instance = TraceRouteUtil()

        @JvmStatic
        fun getInstance(): TraceRouteUtil = instance
    }
}
