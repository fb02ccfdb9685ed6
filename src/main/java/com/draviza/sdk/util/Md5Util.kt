package com.draviza.sdk.util

import java.security.MessageDigest

object Md5Util {
    /**
     * The MD5 digest of the UTF-8 bytes, as 32 lower-case hex characters.
     */
    fun getMD5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
