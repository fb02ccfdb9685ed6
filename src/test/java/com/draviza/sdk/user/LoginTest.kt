/*
 * Checks guest login and a login with a stored user through DraviZaSdk: the guest keeps its id
 * across a logout, and a stored user gets a new token.
 */
package com.draviza.sdk.user

import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : GameTest() {

    @Test
    fun guestComesBackAsTheSameUser() {
        val user = guestLogin()
        // The first guest login sends exactly one event 1001, whose first argument is
        // event_complete_registration; the return after logout must send none.
        assertEquals(listOf("event_complete_registration"), events.received.filter { it.first == 1001 }.map { it.second[0] })
        assertEquals(user.id, events.args(1002)[0])
        assertEquals(user.accessToken, events.args(4)[0])

        events.received.clear()
        DraviZaSdk.defaultSdk().logout(game, params())
        val again = guestLogin()
        assertEquals(user.id, again.id)
        assertTrue(events.has(4))
        assertTrue(!events.has(1001))
    }

    @Test
    fun storedUserGetsAFreshToken() {
        val user = guestLogin()
        events.received.clear()
        DraviZaSdk.defaultSdk().login(game, params())
        waitFor { events.has(4) }
        // The new token differs from the first one and is the one saved with the stored user.
        assertNotEquals(user.accessToken, events.args(4)[0])
        assertEquals(events.args(4)[0], storedUser()!!.accessToken)
    }
}
