/*
 * Uploads analytics records as JSON arrays through TraceApiManager. singleTransmit sends one
 * record and, if the call fails, stores it with StoreUtil. multiTransmit walks the stored files
 * one at a time, each next upload started from the success handler of the one before.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.api.TraceApiManager
import com.draviza.sdk.util.LogUtil
import okhttp3.MediaType
import okhttp3.RequestBody

object TransmitUtil {
    interface TransmitInterface {
        fun finish(path: String)
    }

    fun singleTransmit(json: String) {
        if (json.isEmpty()) {
            return
        }
        TraceApiManager.retrofit {
            setApi(TraceApiManager.service.singleTransmit(RequestBody.create(MediaType.parse("application/json"), "[$json]")))

            onSuccess { }

            onFailed { code, error ->
                LogUtil.d("code:${code}->error:${error}")
                if (json.isNotEmpty()) {
                    StoreUtil.writeFile(json)
                }
            }
        }
    }

    fun multiTransmit() {
        StoreUtil.getAllLogs().also {
            if (it.isNotEmpty()) {
                val logs = it.toMutableList()
                // Sends the stored log files one after another
                val onFileSent = object : TransmitInterface {
                    override fun finish(path: String) {
                        logs.remove(path)
                        if (logs.isNotEmpty()) {
                            transmit(this, logs.first())
                        }
                    }
                }
                transmit(onFileSent, it.first())
            }
        }
    }

    fun transmit(upFinish: TransmitInterface, path: String) {
        var array = StoreUtil.readFile(path)
        if (array.isEmpty()) return
        TraceApiManager.retrofit {
            setApi(TraceApiManager.service.singleTransmit(RequestBody.create(MediaType.parse("application/json"), "[$array]")))

            onSuccess {
                // Deleted only once the server accepted it; records stored in it meanwhile are
                // kept for the next send.
                synchronized(StoreUtil) {
                    // Drops the text that was sent plus its separator: sent "A,B" with the file
                    // now "A,B,C" leaves "C", which writeFile stores in the current day's file,
                    // not necessarily at path.
                    val rest = StoreUtil.readFile(path).drop(array.length).removePrefix(",")
                    StoreUtil.deleteFile(path)
                    if (rest.isNotEmpty()) StoreUtil.writeFile(rest)
                }
                upFinish.finish(path)
            }

            onFailed { code, error ->
                LogUtil.d("code:${code}->error:${error}")
            }
        }
    }
}
