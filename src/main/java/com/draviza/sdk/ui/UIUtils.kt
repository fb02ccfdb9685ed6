package com.draviza.sdk.ui

import android.os.SystemClock

object UIUtils {
    private const val CLICK_INTERVAL = 500L
    private var lastClick = -CLICK_INTERVAL

    /**
     * True for a tap, false for a second tap within CLICK_INTERVAL ms of the last one let through.
     */
    fun isOneClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick in 0 until CLICK_INTERVAL) {
            return false
        }
        lastClick = now
        return true
    }
}
