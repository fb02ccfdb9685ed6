/*
 * Builds event records through a chained builder chosen by trace key. create accepts only the key
 * "event" and routes each argument into an event builder that fills one held Event. build stamps
 * trace as "event" and returns that same instance; any other key returns an unfilled Event.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName

class Event : Trace() {
    // 类型: metadata
    // 描述: 数据记录类别
    @JsonName(name = "category")
    val category = "event"

    // 类型: metadata
    // 描述: 数据记录类型
    @JsonName(name = "trace")
    var trace = ""

    // 类型: characteristic
    // 描述: 事件节点
    @JsonName(name = "value")
    var value = ""

    // 类型: characteristic
    // 描述: 关联用户ID
    @JsonName(name = "playerId")
    var playerId = ""

    // 类型: characteristic
    // 描述: 服务器名称或IP
    @JsonName(name = "serverId")
    var serverId = ""

    // 类型: characteristic
    // 描述: 角色ID
    @JsonName(name = "roleId")
    var roleId = ""

    // 类型: characteristic
    // 描述: 角色名称或昵称
    @JsonName(name = "roleName")
    var roleName = ""

    // 类型: characteristic
    // 描述: 扩展数据
    @JsonName(name = "cpExtProps")
    var cpExtProps = ""


    /**
     * Reads no fields of its receiver. The chain calls serverId before playerId, unlike the
     * parameter order, but each setter writes a separate field, so the result is the same.
     */
    fun create(trace: String, value: String, playerId: String, serverId: String, roleId: String, roleName: String, cpExtProps: String): Event {
        return when (trace) {
            "event" -> {
                event().value(value).serverId(serverId).playerId(playerId).roleId(roleId).roleName(roleName)
                        .cpExtProps(cpExtProps).build()
            }
            else -> {
                Event()
            }
        }
    }

    /**
     * Each setter stores its argument as given and returns this. Value is free text with no
     * parsing or validation.
     */
    data class event(var event: Event = Event()) {

        fun value(value: String): event {
            event.value = value
            return this
        }

        fun playerId(playerId: String): event {
            event.playerId = playerId
            return this
        }

        fun serverId(serverId: String): event {
            event.serverId = serverId
            return this
        }

        fun roleId(roleId: String): event {
            event.roleId = roleId
            return this
        }

        fun roleName(roleName: String): event {
            event.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): event {
            event.cpExtProps = cpExtProps
            return this
        }

        fun build(): Event {
            event.trace = "event"

            return event
        }
    }

}
