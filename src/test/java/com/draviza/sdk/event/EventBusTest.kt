/*
 * Checks how EventPublisher dispatches to @Subscribe methods on an SDKEventReceiver, with no
 * Android setup. Building Shooter is enough to receive. For event 9001 only the subclass's own
 * handler runs, not the inherited one. A publish whose arguments don't fit onPaid's (Int, String)
 * is skipped, and detach stops all delivery.
 */
package com.draviza.sdk.event

import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {

    open class Game : SDKEventReceiver() {
        val got = ArrayList<String>()

        @Subscribe(event = 9001)
        fun onInherited(message: String) {
            got.add("inherited $message")
        }
    }

    class Shooter : Game() {
        @Subscribe(event = 9001)
        fun onOwn(message: String) {
            got.add("own $message")
        }

        @Subscribe(event = 9002)
        fun onPaid(code: Int, message: String) {
            got.add("paid $code $message")
        }
    }

    @Test
    fun handlersFollowTheBusRules() {
        val shooter = Shooter()
        EventPublisher.instance().publish(9001, "hit")
        // Arguments that do not fit the handler's parameters are skipped.
        EventPublisher.instance().publish(9002, "no code")
        EventPublisher.instance().publish(9002, 3, "ok")
        shooter.detach()
        EventPublisher.instance().publish(9001, "after detach")
        assertEquals(listOf("own hit", "paid 3 ok"), shooter.got)
    }
}
