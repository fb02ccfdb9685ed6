package com.draviza.sdk.util

import android.os.Build
import java.io.File

object CheckUtil {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su",
        "/system/app/Superuser.apk"
    )

    /**
     * True for a build signed with test keys or a device that carries an su binary.
     */
    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
