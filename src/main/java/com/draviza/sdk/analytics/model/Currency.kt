/*
 * Builds currency-change records in which the sign of the change amount shows its direction. A
 * create overload picks a builder by trace key, passes every argument through its chained setters
 * and returns what build produces. Each builder fills one Currency it holds, stores the amount's
 * absolute value (negated for decreases), and stamps the stored trace on build. An unknown key
 * yields an empty Currency instead.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName
import kotlin.math.abs

class Currency : Trace() {
    // 类型: metadata
    // 描述: 数据记录类别
    @JsonName(name = "category")
    val category = "currency"

    // 类型: metadata
    // 描述: 数据记录类型
    @JsonName(name = "trace")
    var trace = ""

    // 类型: characteristic
    // 描述: 变化量
    @JsonName(name = "vector")
    var vector = ""

    // 类型: characteristic
    // 描述: 货币总量(变化后)
    @JsonName(name = "scalar")
    var scalar = ""

    // 类型: characteristic
    // 描述: 变化途径
    @JsonName(name = "source")
    var source = ""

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
     * Reads no fields of its receiver and returns a new object. The key here is camel-case
     * ("curIncr"), while the stored trace becomes "cur_incr" or "cur_decr". Any other key,
     * including other casing, returns a Currency whose trace and characteristics keep their
     * defaults.
     */
    fun create(trace: String, vector: String, scalar: String, source: String, playerId: String, serverId: String, roleId: String, roleName: String, cpExtProps: String): Currency {
        return when (trace) {
            "curIncr" -> {
                curIncr().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                        .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "curDecr" -> {
                curDecr().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                        .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            else -> {
                Currency()
            }
        }
    }

    /**
     * Same dispatch as the String overload, but a Double skips parsing and is always written: -2.5
     * becomes "2.5" under curIncr and "-2.5" under curDecr.
     */
    fun create(trace: String, vector: Double, scalar: String, source: String, playerId: String, serverId: String, roleId: String, roleName: String, cpExtProps: String): Currency {
        return when (trace) {
            "curIncr" -> {
                curIncr().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                        .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "curDecr" -> {
                curDecr().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                        .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            else -> {
                Currency()
            }
        }
    }

    /**
     * Holds one mutable Currency. Each setter writes into it and returns this, so every call in a
     * chain fills the same instance.
     */
    data class curIncr(var currency: Currency = Currency()) {

        fun vector(vector: String): curIncr {
            // Unparseable text such as "ten" skips the let block and leaves vector unchanged. "-5"
            // parses to -5.0 and is stored as "5.0", so an increase is stored without a minus sign
            // whatever sign the caller passed.
            vector.toDoubleOrNull()?.let {
                currency.vector = abs(it).toString()
            }
            return this
        }

        fun vector(vector: Double): curIncr {
            currency.vector = abs(vector).toString()
            return this
        }

        fun scalar(scalar: String): curIncr {
            // Stored verbatim: unlike vector, the total is neither parsed nor sign-adjusted.
            currency.scalar = scalar
            return this
        }

        fun source(source: String): curIncr {
            currency.source = source
            return this
        }

        fun playerId(playerId: String): curIncr {
            currency.playerId = playerId
            return this
        }

        fun serverId(serverId: String): curIncr {
            currency.serverId = serverId
            return this
        }

        fun roleId(roleId: String): curIncr {
            currency.roleId = roleId
            return this
        }

        fun roleName(roleName: String): curIncr {
            currency.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): curIncr {
            currency.cpExtProps = cpExtProps
            return this
        }


        fun build(): Currency {
            // Returns the held instance itself, so setters called on this builder afterward still
            // change the returned record.
            currency.trace = "cur_incr"

            return currency
        }
    }

    data class curDecr(var currency: Currency = Currency()) {

        fun vector(vector: String): curDecr {
            // Parses like curIncr.vector, then prefixes the magnitude with a minus: "7" and "-7"
            // both become "-7.0", and "0" becomes "-0.0".
            vector.toDoubleOrNull()?.let {
                currency.vector = "-${abs(it)}"
            }
            return this
        }

        fun vector(vector: Double): curDecr {
            currency.vector = "-${abs(vector)}"
            return this
        }

        fun scalar(scalar: String): curDecr {
            currency.scalar = scalar
            return this
        }

        fun source(source: String): curDecr {
            currency.source = source
            return this
        }

        fun playerId(playerId: String): curDecr {
            currency.playerId = playerId
            return this
        }

        fun serverId(serverId: String): curDecr {
            currency.serverId = serverId
            return this
        }

        fun roleId(roleId: String): curDecr {
            currency.roleId = roleId
            return this
        }

        fun roleName(roleName: String): curDecr {
            currency.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): curDecr {
            currency.cpExtProps = cpExtProps
            return this
        }

        fun build(): Currency {
            // Only this trace value differs from curIncr.build; the rest is whatever the setters
            // wrote.
            currency.trace = "cur_decr"

            return currency
        }
    }
}
