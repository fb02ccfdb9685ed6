/*
 * Builds analytics event records: each Action holds string fields tagged with JSON names, plus a
 * fixed category of "action". Each nested builder wraps one Action and offers setters only for the
 * fields its event uses. Its build() stamps a fixed trace string on that Action and returns the
 * same instance. create picks a builder from a caller-supplied event key. Unknown keys fall back
 * to otherAction, which uses the key itself as the trace.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName

/**
 * All fields default to the empty string, so any field a builder does not set stays "".
 */
class Action : Trace() {

    /**
     * Setters return the builder through apply so calls can chain. The builder holds the Action by
     * reference, so setting a field after build() still changes the Action already returned.
     * Because action is a constructor property, the data class copy() shares that same Action.
     */
    data class startGame(var action: Action = Action()) {
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            // trace is written at build time, so it replaces any earlier value on the wrapped
            // Action; this event's trace is "app_launch", not the builder's name.
            action.trace = "app_launch"
            return action
        }
    }

    data class showLogin(var action: Action = Action()) {
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "show_login"
            return action
        }
    }

    /**
     * Only playerId and cpExtProps can be set here; the server and role fields stay empty.
     */
    data class accountCreate(var action: Action = Action()) {
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "account_create"
            return action
        }
    }

    data class accountLogin(var action: Action = Action()) {
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "account_login"
            return action
        }
    }

    data class roleCreate(var action: Action = Action()) {
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun serverId(serverId: String) = apply { action.serverId = serverId }
        fun roleId(roleId: String) = apply { action.roleId = roleId }
        fun roleName(roleName: String) = apply { action.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "role_create"
            return action
        }
    }

    data class roleLogin(var action: Action = Action()) {
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun serverId(serverId: String) = apply { action.serverId = serverId }
        fun roleId(roleId: String) = apply { action.roleId = roleId }
        fun roleName(roleName: String) = apply { action.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            // A role login is recorded under the trace "enter_game".
            action.trace = "enter_game"
            return action
        }
    }

    /**
     * Besides the role fields, offline can also carry value; its trace is "account_logout".
     */
    data class offline(var action: Action = Action()) {

        fun value(value: String) = apply { action.value = value }
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun serverId(serverId: String) = apply { action.serverId = serverId }
        fun roleId(roleId: String) = apply { action.roleId = roleId }
        fun roleName(roleName: String) = apply { action.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "account_logout"
            return action
        }
    }

    data class appOpen(var action: Action = Action()) {

        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = "app_open"
            return action
        }
    }

    /**
     * The trace comes from the constructor. Because action is declared in the body, it is left out
     * of this data class's equals, hashCode and copy, unlike in the other builders.
     */
    data class otherAction(var traceStr: String) {

        var action: Action = Action()

        fun value(value: String) = apply { action.value = value }
        fun playerId(playerId: String) = apply { action.playerId = playerId }
        fun serverId(serverId: String) = apply { action.serverId = serverId }
        fun roleId(roleId: String) = apply { action.roleId = roleId }
        fun roleName(roleName: String) = apply { action.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { action.cpExtProps = cpExtProps }

        fun build(): Action {
            action.trace = traceStr
            return action
        }
    }

    /**
     * A val, so no builder can change the category.
     */
    @JsonName(name = "category")
    val category: String = "action"

    @JsonName(name = "trace")
    var trace: String = ""

    @JsonName(name = "value")
    var value: String = ""

    @JsonName(name = "playerId")
    var playerId: String = ""

    @JsonName(name = "serverId")
    var serverId: String = ""

    @JsonName(name = "roleId")
    var roleId: String = ""

    @JsonName(name = "roleName")
    var roleName: String = ""

    @JsonName(name = "cpExtProps")
    var cpExtProps: String = ""

    /**
     * This is an instance method: it needs an existing Action to be called on, and it returns a
     * new Action rather than filling this one. Arguments the chosen event does not use are
     * dropped. For example, create("accountLogin", "v", "p1", "s1", "r1", "n", "x") yields trace
     * "account_login", playerId "p1", cpExtProps "x", and serverId "".
     */
    fun create(
        trace: String,
        value: String,
        playerId: String,
        serverId: String,
        roleId: String,
        roleName: String,
        cpExtProps: String
    ): Action {
        // Keys match builder names, except "app_open", which is spelled as its trace. Any other
        // key, such as "appOpen", goes to otherAction, which keeps every argument and uses the key
        // itself as the trace.
        return when (trace) {
            "startGame" -> startGame().cpExtProps(cpExtProps).build()
            "showLogin" -> showLogin().cpExtProps(cpExtProps).build()
            "offline" -> offline().value(value).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "accountCreate" -> accountCreate().playerId(playerId).cpExtProps(cpExtProps).build()
            "roleLogin" -> roleLogin().playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "roleCreate" -> roleCreate().playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "accountLogin" -> accountLogin().playerId(playerId).cpExtProps(cpExtProps).build()
            "app_open" -> appOpen().cpExtProps(cpExtProps).build()
            else -> otherAction(trace).value(value).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
        }
    }
}
