/*
 * Reads string resources by name at runtime, so the host app sets game, package, channel,
 * distributor and server addresses through its own resources. getIdentifier returns 0 for a
 * missing resource, and each accessor then returns its own default.
 */
package com.draviza.sdk.util

import android.content.Context

object PackageUtil {
    fun packageName(context: Context): String {
        return context.packageName
    }

    /**
     * Maps the numeric store code to a store name; unlisted codes and a missing resource both give
     * "unknown".
     */
    fun channel(context: Context): String {
        val id = context.resources.getIdentifier("bbg_game_channel", "string", context.packageName)
        if (id == 0) {
            return "unknown"
        }
        return when (context.getString(id)) {
            "1" -> "google"
            "9" -> "huawei"
            "2" -> "onestore"
            "5" -> "samsung"
            else -> "unknown"
        }
    }

    fun gameId(context: Context): String {
        val id = context.resources.getIdentifier("bbg_game_id", "string", context.packageName)
        if (id == 0) {
            return "0"
        }
        return context.getString(id)
    }

    fun packageId(context: Context): String {
        val id = context.resources.getIdentifier("bbg_package_id", "string", context.packageName)
        if (id == 0) {
            return "0"
        }
        return context.getString(id)
    }

    fun distributor(context: Context): String {
        val id = context.resources.getIdentifier("bbg_distributor", "string", context.packageName)
        if (id == 0) {
            return "authority"
        }
        return context.getString(id)
    }

    /**
     * Strips trailing slashes, "v1" and "api/logs" in a fixed order, then appends one slash, so
     * "x/api/logs/v1/" and "x/v1/api/logs" both become "x/". A missing resource gives a fixed
     * default address.
     */
    fun analyticsUrl(context: Context): String {
        val id = context.resources.getIdentifier("bbg_analytic_ip", "string", context.packageName)
        return if (id == 0) {
            "http://test-server.example/"
        } else {
            context.getString(id).trim().removeSuffix("/").removeSuffix("v1").removeSuffix("/")
                .removeSuffix("api/logs").removeSuffix("/").removeSuffix("v1").removeSuffix("/") + "/"
        }
    }

    /**
     * Only a trailing slash and "v1" are stripped here, so "x/v1/" and "x/v1" both become "x/".
     */
    fun serverUrl(context: Context): String {
        val id = context.resources.getIdentifier("bbg_server_ip", "string", context.packageName)
        return if (id == 0) {
            "http://test-server.example/"
        } else {
            context.getString(id).trim().removeSuffix("/").removeSuffix("v1").removeSuffix("/") + "/"
        }
    }
}
