/*
 * Decoding uses the DEFAULT flags. Encoding uses NO_WRAP, so the output is a single line.
 */
package com.draviza.sdk.util

import android.util.Base64

object Base64Util {
    fun decode(s: String?): ByteArray = Base64.decode(s, Base64.DEFAULT)

    fun encodeToString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
