/*
 * Reads network details: the wlan0 hardware address as colon-separated lower-case hex, and a word
 * for the active connection type.
 */
package com.draviza.sdk.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.NetworkInterface

object NetUtil {
    /**
     * The Wi-Fi interface's hardware address, or "" when there is none.
     */
    fun mac(context: Context): String {
        val address = try {
            NetworkInterface.getByName("wlan0")?.hardwareAddress
        } catch (e: Exception) {
            null
        }
        // Each byte becomes two hex digits, so bytes 0x0a and 0xff give "0a:ff".
        return address?.joinToString(":") { "%02x".format(it) } ?: ""
    }

    /**
     * "wifi", "mobile", "ethernet", "other", or "none" without a connection.
     */
    fun netType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return when {
            // An active network that is not connected also counts as none.
            info == null || !info.isConnected -> "none"
            info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
            info.type == ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "other"
        }
    }
}
