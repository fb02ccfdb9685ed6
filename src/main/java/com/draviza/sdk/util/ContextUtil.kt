package com.draviza.sdk.util

import android.content.Context

/**
 * The application context that AreaOperation.init hands over, for code that has no activity.
 */
object ContextUtil {
    private lateinit var appContext: Context

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    fun getContext(): Context = appContext
}
