/*
 * Opens an in-app web page whose URL is built from a serialized parameter map in the intent. It
 * then reads deep-link parameters from the intent's data string. Without a JSON entry only the
 * base URL is loaded. With one, the button link and a query string of token, device and app
 * headers, role, zone and activity fields are appended. A link with linkAction=inner reloads the
 * page at jumpLink. With outer, jumpLink opens in another app and this activity finishes. Links
 * without linkAction are published as an in-app message event. System back does nothing, so the
 * close button is the way out.
 */
package com.draviza.sdk.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.util.SharePrefUtil
import org.json.JSONObject

internal class WebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdkParams = intent.getSerializableExtra(SDKParamKey.SDK_PARAMS)
        // Any extra that is not a map, including a missing one, ends the activity before any
        // layout is set.
        if (sdkParams !is HashMap<*, *>) {
            finish()
            return
        }
        sdkParams as HashMap<String, String>

        val builder = StringBuffer()
        // A missing base URL leaves the builder empty instead of failing.
        builder.append(sdkParams[SDKParamKey.STRING_WEB_URL] ?: "")

        sdkParams[SDKParamKey.STRING_WEB_JSON]?.let {
            val jsonObject = JSONObject(it)
            val activityContent = jsonObject.optJSONObject("activityContent")
            builder.append(activityContent?.optString("btnLink"))
            // With token "abc" this adds "?token=abc"; without a token it adds a bare "?", so the
            // next part gives "?&areaId=…".
            builder.append(sdkParams[SharePrefUtil.SP_CURRENT_ACCESS_TOKEN]?.let { "?token=$it" } ?: "?")
            builder.append("&areaId=${HttpHeader.areaId}")
            builder.append("&gameId=${HttpHeader.gameId}")
            builder.append("&appId=${HttpHeader.packageId}")
            builder.append("&channelId=${HttpHeader.channelId}")
            builder.append("&devUniqueId=${HttpHeader.devUniqueId}")
            builder.append("&osVersion=${HttpHeader.osVersion}")
            builder.append("&os=${HttpHeader.os}")
            builder.append("&adId=${HttpHeader.adId}")
            builder.append(sdkParams[SDKParamKey.STRING_ROLE_ID]?.let { "&roleId=$it" } ?: "")
            builder.append(sdkParams[SDKParamKey.STRING_ZONE_ID]?.let { "&serverId=$it" } ?: "")
            builder.append("&activityKey=${jsonObject.optString("activityKey")}")
            builder.append("&activityCode=${jsonObject.optString("activityCode")}")
            builder.append("&activityType=${jsonObject.optString("activityType")}")
            // A NOTIFY_URL parameter takes precedence over the JSON deliveryUrl; Uri.encode
            // escapes it so its own "?" and "&" do not split the outer query.
            builder.append("&deliveryUrl=${Uri.encode(sdkParams[SDKParamKey.NOTIFY_URL] ?: activityContent?.optString("deliveryUrl"))}")
            builder.append("&protocolVersion=${activityContent?.optString("protocolVersion")}")
        }

        // The base page is shown before link handling; an inner jumpLink calls setWebView again
        // and replaces it.
        setWebView(builder.toString())

        val jumpLink = intent.dataString ?: return
        if (jumpLink.isEmpty()) {
            return
        }

        // If there is no "?", indexOf returns -1 and substring(0) treats the whole link as the
        // parameter string.
        val index = jumpLink.indexOf("?")
        val params = jumpLink.substring(index + 1)
        val linkParams = HashMap<String, String>()
        // Each pair is split at its first "="; a pair without "=" maps to "", and a repeated key
        // keeps its last value, e.g. "a=1&b&a=2" gives {a=2, b=}.
        params.split("&").forEach { linkParams[it.substringBefore("=")] = it.substringAfter("=", "") }

        // jumpLink is used exactly as parsed, without URL-decoding.
        if (linkParams.containsKey("linkAction") && linkParams["linkAction"] == "inner" && linkParams.containsKey("jumpLink")) {
            val url = linkParams["jumpLink"]
            url?.let {
                setWebView(url)
            }
        } else if (linkParams.containsKey("linkAction") && linkParams["linkAction"] == "outer" && linkParams.containsKey("jumpLink")) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val url = Uri.parse(linkParams["jumpLink"])
                intent.data = url
                startActivity(intent)
            } catch (e: Exception) {
                e.message?.let { showToast(it) }
                e.printStackTrace()
            }
            // Finishes whether the external launch succeeded or threw.
            finish()
        } else if (!(linkParams.containsKey("linkAction")) && linkParams.size > 0) {
            // Subscribers receive the whole parsed map.
            EventPublisher.instance().publish(SDKEventKey.ON_IN_APP_MESSAGE, linkParams)
            finish()
        } else {
            // Reached when linkAction has another value or jumpLink is absent.
            finish()
        }
    }

    /**
     * Each call sets the content view again, so a fresh web view and fresh button handlers replace
     * the previous ones.
     */
    private fun setWebView(url: String) {
        setContentView(R.layout.bbg_activity_web)
        val webView = findViewById<BaseWebView>(R.id.web_view)
        webView.loadUrl(url)

        findViewById<ImageView>(R.id.web_back).setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        findViewById<ImageView>(R.id.web_refresh).setOnClickListener {
            webView.reload()
        }

        findViewById<ImageView>(R.id.web_go).setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }

        findViewById<TextView>(R.id.web_close).setOnClickListener {
            finish()
        }
    }

    /**
     * Navigation inside the page uses the web_back control, and leaving uses web_close.
     */
    override fun onBackPressed() {
        // disabled
    }
}
