/*
 * Fills the shared Environment with game and device details once per process, starts AppsFlyer,
 * and turns Trace objects into JSON for upload. The shorter initConfig reads channel, game and
 * package ids through PackageUtil, then delegates to the full overload. The full overload saves
 * its inputs with SharePrefUtil.saveVersion. This lets trace and getEnvironment, when called
 * before any initConfig, rebuild the setup from saved preferences. The app-open event is sent from
 * the Google ad id callback, at most once per process.
 */
package com.draviza.sdk.analytics

import android.content.Context

import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.analytics.model.Action
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.Trace
import com.draviza.sdk.analytics.util.TraceUtil
import com.draviza.sdk.analytics.util.TransmitUtil
import com.draviza.sdk.util.CheckUtil
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.NetUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil

import java.io.File

import org.json.JSONException

internal object BBGAnalytics {

    /**
     * Guards the one-time Environment setup in the full initConfig. trace and getEnvironment also
     * read it to decide whether to initialise lazily first.
     */
    private var isInit: Boolean = false
    /**
     * Internal, so other analytics code can read or reset it. Here it stops the app-open event
     * from being sent twice.
     */
    internal var isOpen: Boolean = false

    fun initConfig(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        distributor: String
    ) {
        val channel = PackageUtil.channel(context)
        val gameId = PackageUtil.gameId(context)
        val packageId = PackageUtil.packageId(context)
        initConfig(
            context,
            clientVersion,
            serverVersion,
            channel,
            gameId,
            packageId,
            distributor
        )
    }

    fun initConfig(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        channel: String,
        gameId: String,
        packageId: String,
        distributor: String
    ) {
        // The AppsFlyer init and start run on every call, before the isInit check. Only the
        // Environment setup below runs once. HttpHeader.baseUrl stays the game server's.
        AppsFlyerLib.getInstance().init(
            "YOUR_APPSFLYER_DEV_KEY",
            null,
            context.applicationContext
        )
        AppsFlyerLib.getInstance().start(context.applicationContext)
        if (isInit) {
            return
        }
        // Set before the fields are filled. Calls made during setup, such as trace from the ad id
        // callback, then skip re-initialisation.
        isInit = true
        Environment.gameId = gameId //游戏编号
        Environment.packageId = packageId //游戏包ID
        Environment.channel = channel //发行渠道编号
        Environment.clientVersion = clientVersion // 游戏客户端版本
        Environment.serverVersion = serverVersion // 游戏服务端版本
        Environment.distributor = distributor // 发行商编号
        Environment.packageName = PackageUtil.packageName(context) // 包名
        Environment.sdkVersion = "4.5.0" // sdk版本
        Environment.deviceModel = DeviceUtil.deviceModel() // 设备型号
        Environment.resolution = DeviceUtil.resolution(context) // 分辨率
        Environment.os = DeviceUtil.os() // OS
        Environment.osVersion = DeviceUtil.osVersion(context) // OS版本
        Environment.rooted = CheckUtil.isRooted() // 是否root
        Environment.mac = NetUtil.mac(context) // mac地址
        Environment.network = NetUtil.netType(context) // 网络状态
        // adId holds the AppsFlyer UID, not the Google advertising id.
        Environment.adId = AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext)
        Environment.deviceId = DeviceUtil.deviceId(context)
        Environment.sdkExtProps = TraceUtil.deviceInfo()
        // With file logging on, logs go to the external bb_log directory. If getExternalFilesDir
        // returns null, for example when external storage is unavailable, they go to an internal
        // filesDir/bb_log instead. Otherwise the internal directory is used directly.
        Environment.log = if (LogUtil.logToFile(context)) {
            (context.getExternalFilesDir("bb_log") ?: File(context.filesDir, "bb_log")).toString()
        } else {
            File(context.filesDir, "bb_log").absolutePath
        }
        // deviceId and sdkExtProps are recomputed inside the callback, after the ad id lookup.
        // Only then is app-open traced and uploaded, so the event carries the refreshed values.
        DeviceUtil.googleAdId(context) {
            Environment.deviceId = DeviceUtil.deviceId(context)
            Environment.sdkExtProps = TraceUtil.deviceInfo()
            // Report the app-open event only once per process
            if (!isOpen) {
                isOpen = true
                uploadToBBG(trace(Action.appOpen().build()))
            }
        }
        // Persisting these values lets a later process that calls trace or getEnvironment before
        // initConfig reinitialise with the same identifiers.
        SharePrefUtil.saveVersion(
            context,
            clientVersion,
            serverVersion,
            channel,
            gameId,
            packageId,
            distributor
        )
    }

    fun trace(trace: Trace): String {
        if (isInit) {
            return TraceUtil.setTrace(trace)
        } else {
            // Lazy path: any missing preference key becomes an empty string. If saveVersion never
            // ran, all six values are empty, and Environment is filled with empty game
            // identifiers.
            val context = ContextUtil.getContext()
            val versions = SharePrefUtil.getVersion(context)
            val clientVersion = versions["clientVersion"] ?: ""
            val serverVersion = versions["serverVersion"] ?: ""
            val channel = versions["channel"] ?: ""
            val gameId = versions["gameId"] ?: ""
            val packageId = versions["packageId"] ?: ""
            val distributor = versions["distributor"] ?: ""
            initConfig(
                context,
                clientVersion,
                serverVersion,
                channel,
                gameId,
                packageId,
                distributor
            )
            return TraceUtil.setTrace(trace)
        }
    }

    /**
     * Sends one trace JSON string per call through TransmitUtil.
     */
    fun uploadToBBG(json: String) {
        TransmitUtil.singleTransmit(json)
    }

    @Throws(JSONException::class)
    fun getEnvironment(): String {
        // Uses the same lazy fallback as trace, rebuilding the configuration from saved
        // preferences when initConfig has not run. A JSONException from TraceUtil propagates to
        // the caller.
        if (isInit) {
            return TraceUtil.getEnvironment()
        } else {
            val context = ContextUtil.getContext()
            val versions = SharePrefUtil.getVersion(context)
            val clientVersion = versions["clientVersion"] ?: ""
            val serverVersion = versions["serverVersion"] ?: ""
            val channel = versions["channel"] ?: ""
            val gameId = versions["gameId"] ?: ""
            val packageId = versions["packageId"] ?: ""
            val distributor = versions["distributor"] ?: ""
            initConfig(
                context,
                clientVersion,
                serverVersion,
                channel,
                gameId,
                packageId,
                distributor
            )
            return TraceUtil.getEnvironment()
        }
    }
}
