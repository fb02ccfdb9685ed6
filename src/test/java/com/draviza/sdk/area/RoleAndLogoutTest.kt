/*
 * Checks submitRoleData and logout for a guest player. A submitted role reaches the server with
 * the player's user id, and the zone fields arrive as serverId and serverName. The role is also
 * kept in shared preferences as a SubmitRoleInfo. Logout ends with event 13, leaves the user type
 * empty and removes the stored role.
 */
package com.draviza.sdk.area

import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.util.SharePrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RoleAndLogoutTest : GameTest() {

    @Test
    fun aRoleReachesTheServerAndIsKept() {
        val user = guestLogin()
        DraviZaSdk.defaultSdk().submitRoleData(game, params(
            SDKParamKey.STRING_ROLE_ID to "r-${user.id}", SDKParamKey.STRING_ROLE_NAME to "Slayer",
            SDKParamKey.STRING_ROLE_LEVEL to "12", SDKParamKey.STRING_ZONE_ID to "s1", SDKParamKey.STRING_ZONE_NAME to "Aden"
        ))
        // The role id embeds the user id, so only this test's rows match; last picks the newest if
        // the role was sent more than once.
        waitFor { server.roles().any { it["roleId"].asString == "r-${user.id}" } }
        val kept = server.roles().last { it["roleId"].asString == "r-${user.id}" }
        assertEquals(listOf(user.id, "Slayer", "12", "s1", "Aden"),
            listOf("userId", "roleName", "roleLevel", "serverId", "serverName").map { kept[it].asString })
        assertEquals("Slayer", (SharePrefUtil.readObject(game, SharePrefUtil.SP_ROLE_INFO) as SubmitRoleInfo).roleName)
    }

    @Test
    fun logoutForgetsThePlayer() {
        guestLogin()
        DraviZaSdk.defaultSdk().submitRoleData(game, params(SDKParamKey.STRING_ROLE_ID to "r1"))
        assertEquals("DEVICE", DraviZaSdk.defaultSdk().getCurrentUserType(game))
        DraviZaSdk.defaultSdk().logout(game, params())
        assertEquals(13, events.ids().last())
        assertEquals("", DraviZaSdk.defaultSdk().getCurrentUserType(game))
        assertNull(SharePrefUtil.readObject(game, SharePrefUtil.SP_ROLE_INFO))
    }
}
