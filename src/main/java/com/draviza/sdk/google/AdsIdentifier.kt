/*
 * Resolves an identifier for the device and passes it to a callback. The app's bbg_game_id string
 * decides whether DeviceUtil's unique ID or the advertising ID is used.
 */
package com.draviza.sdk.google

import android.content.Context
import com.draviza.sdk.util.DeviceUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object AdsIdentifier {

    fun getAdid(context: Context, aid: (String) -> Unit) {

        val codes = listOf(
            "1", "3", "5", "7", "6", "8", "12", "10", "13", "16"
        )
        val gameIdResId = context.resources.getIdentifier(
            "bbg_game_id", "string", context.packageName
        )
        // getIdentifier returns 0 for a missing resource, so without bbg_game_id the advertising
        // ID is used.
        if (gameIdResId != 0 && codes.contains(context.getString(gameIdResId))) {
            aid(DeviceUtil.getUniqueId(context));
        } else {
            getGoogleAdid(context, aid)
        }

    }

    // google adid
    @OptIn(DelicateCoroutinesApi::class)
    fun getGoogleAdid(context: Context, aid: (String) -> Unit) {
        // The lookup blocks, so it runs on a GlobalScope background thread and aid is called off
        // the main thread. Any exception falls back to DeviceUtil's unique ID.
        GlobalScope.async {
            var id = ""
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
            } catch (e: Exception) {
                id = DeviceUtil.getUniqueId(context)
            }
            aid(id)
        }
    }
}
