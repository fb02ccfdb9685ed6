/*
 * Wraps android.util.Log under one tag and drops every message unless isOpen is set, which starts
 * false. The logToFile overloads only check whether bbg.log exists in the app's external "bb_log"
 * directory; they write nothing.
 */
package com.draviza.sdk.util

import android.content.Context
import android.util.Log

import java.io.File

object LogUtil {
    val TAG = "BBGSDK"
    var isOpen = false

    fun v(msg: String) {
        if (isOpen) Log.v(TAG, msg)
    }

    fun d(msg: String) {
        if (isOpen) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (isOpen) Log.i(TAG, msg)
    }

    fun w(msg: String) {
        if (isOpen) Log.w(TAG, msg)
    }

    fun e(msg: String) {
        if (isOpen) Log.e(TAG, msg)
    }

    fun logToFile(): Boolean {
        return logToFile(ContextUtil.getContext())
    }

    fun logToFile(context: Context): Boolean {
        val logFile = File(context.getExternalFilesDir("bb_log"), "bbg.log")
        return logToFile(logFile)
    }

    private fun logToFile(logFile: File?): Boolean {
        if (logFile == null) {
            return false
        }
        return logFile.exists()
    }
}
