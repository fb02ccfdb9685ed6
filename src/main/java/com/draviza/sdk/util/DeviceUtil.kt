/*
 * Gathers device facts: OS and model strings, screen size, and several hardware or account
 * identifiers. deviceId refreshes the shared Device fields and picks the first non-empty
 * identifier. googleAdId fills Device.googleAdId on a background thread, so the ad id only wins
 * once that lookup has finished. getUniqueId and getUUID form a separate path that builds a
 * time-salted MD5 identifier without touching Device.
 */
package com.draviza.sdk.util

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import com.draviza.sdk.model.Device
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object DeviceUtil {
    fun osVersion(context: Context): String {
        return Build.VERSION.RELEASE
    }

    fun resolution(context: Context): String {
        val metrics = DisplayMetrics()
        val wm: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Real metrics give the full display size, including system bar areas, so a 1080 by 2400
        // panel reports "1080x2400" whatever the window size.
        wm.defaultDisplay.getRealMetrics(metrics)
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    fun deviceModel(): String {
        return Build.MODEL
    }

    /**
     * Every call overwrites Device.imei, androidId, serial and uuid. The order of preference is
     * advertising id, IMEI, ANDROID_ID, serial, then the stored account UUID, which becomes empty
     * when none is stored.
     */
    fun deviceId(context: Context): String {
        Device.imei = imei(context)
        Device.androidId = androidId(context)
        Device.serial = serial(context)
        Device.uuid = SharePrefUtil.getAccountUUID(context) ?: ""
        return if (Device.googleAdId.isNotEmpty()) {
            Device.googleAdId
        } else if (Device.imei.isNotEmpty()) {
            Device.imei
        } else if (Device.androidId.isNotEmpty()) {
            Device.androidId
        } else if (Device.serial.isNotEmpty()) {
            Device.serial
        } else {
            Device.uuid
        }
    }

    /**
     * The advertising id lookup blocks, so it runs on a new thread. aid is called on that worker
     * thread, not the main thread, with the id or with an empty string if the lookup threw.
     */
    fun googleAdId(context: Context, aid: (String) -> Unit) {
        Thread {
            var ad = ""
            try {
                val advertisingIdInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
                Device.googleAdId = advertisingIdInfo.id
                ad = advertisingIdInfo.id
            } catch (e: Exception) {
                // No advertising id available; report an empty one
            }
            aid(ad)
        }.start()
    }

    /**
     * Returns empty when READ_PHONE_STATE is not granted or when reading the id throws.
     */
    fun imei(context: Context): String {
        var imei = ""
        try {
            imei = if (PackageManager.PERMISSION_GRANTED == context.packageManager
                    .checkPermission(READ_PHONE_STATE, context.packageName)
            ) {
                val tm = context.getSystemService(
                    Context.TELEPHONY_SERVICE
                ) as TelephonyManager
                tm.deviceId
            } else {
                ""
            }
        } catch (e: Exception) {
            // Leave the id empty when it cannot be read
        }
        return imei
    }

    fun androidId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun serial(context: Context): String {
        return Build.SERIAL
    }

    /**
     * Prefers the telephony id when permission is granted, else ANDROID_ID. If any step throws, it
     * reads ANDROID_ID again and falls back to Build.SERIAL when that is empty.
     */
    fun getUniqueId(context: Context): String {
        return try {
            var imei: String =
                if (PackageManager.PERMISSION_GRANTED == context.packageManager
                        .checkPermission(READ_PHONE_STATE, context.packageName)
                ) {
                    val tm = context.getSystemService(
                        Context.TELEPHONY_SERVICE
                    ) as TelephonyManager
                    tm.deviceId
                } else {
                    ""
                }
            if ("" == imei) {
                imei = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }

            imei
        } catch (ignore: java.lang.Exception) {
            var androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if ("" == androidId) {
                androidId = Build.SERIAL
            }

            androidId
        }
    }

    fun getUUID(context: Context): String {
        // The hash covers the current time plus getUniqueId, so each call gives a different value.
        // Dashes go in from the highest offset down so the lower offsets stay valid: a
        // 32-character hex digest becomes groups of 8-4-4-4-12, 36 characters in all.
        val uuid = StringBuffer()
        val timeStr = System.currentTimeMillis().toString()
        val uniqueId = getUniqueId(context)
        uuid.append(Md5Util.getMD5("$timeStr$uniqueId"))
        //格式为36位  4-2-2-2-6
        uuid.insert(20, "-")
        uuid.insert(16, "-")
        uuid.insert(12, "-")
        uuid.insert(8, "-")
        return uuid.toString()
    }

    fun os(): String {
        return "android"
    }
}
