/*
 * Builds role-progression event records whose fields are written out under the JsonName keys
 * shown. A caller invokes create on any Role, which picks one of three builder classes by the
 * trace string. Each builder wraps a fresh Role, fills it through chained setters that return the
 * builder itself, and stamps a trace code in build. The Role that create is called on is not
 * modified, and the result is a separate instance. Level rises and drops share the trace code
 * "exp_level" and differ only in the sign of vector, while VIP level rises use "vip_level".
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName
import kotlin.math.abs

/**
 * Every settable field starts as an empty string, so any value a builder does not set is emitted
 * as empty.
 */
class Role : Trace() {

    /**
     * This is a fixed val with no setter, so every record reports "role" here.
     */
    @JsonName(name = "category")
    val category = "role"

    /**
     * This holds the code written by build, not the name passed to create; for example,
     * create("levelDown", ...) yields trace "exp_level".
     */
    @JsonName(name = "trace")
    var trace: String = ""

    /**
     * This holds a signed amount as text, such as "3" for a rise of three levels or "-3" for a
     * drop of three.
     */
    @JsonName(name = "vector")
    var vector: String = ""

    @JsonName(name = "scalar")
    var scalar: String = ""

    @JsonName(name = "source")
    var source: String = ""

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

    fun create(
        trace: String,
        vector: String,
        scalar: String,
        source: String,
        playerId: String,
        serverId: String,
        roleId: String,
        roleName: String,
        cpExtProps: String
    ): Role {
        // The match is exact and case-sensitive. Any other value, such as "LevelUp", returns a
        // blank Role whose trace stays empty, and all the other arguments are dropped.
        return when (trace) {
            "levelDown" -> levelDown().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "levelUp" -> levelUp().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "vipLevelUp" -> vipLevelUp().vector(vector).scalar(scalar).source(source).playerId(playerId)
                .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            else -> Role()
        }
    }

    fun create(
        trace: String,
        vector: Int,
        scalar: String,
        source: String,
        playerId: String,
        serverId: String,
        roleId: String,
        roleName: String,
        cpExtProps: String
    ): Role {
        // The dispatch is the same as in the String overload, but an Int vector needs no parsing,
        // so vector is always written.
        return when (trace) {
            "levelDown" -> levelDown().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "levelUp" -> levelUp().vector(vector).scalar(scalar).source(source).playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            "vipLevelUp" -> vipLevelUp().vector(vector).scalar(scalar).source(source).playerId(playerId)
                .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            else -> Role()
        }
    }

    /**
     * The builder keeps one Role for its whole life, and build returns that same object. Setters
     * called after build still change the record already handed out.
     */
    data class levelUp(var role: Role = Role()) {

        fun vector(vector: String): levelUp {
            // A non-numeric or out-of-range string such as "x" or "3.5" gives null, which leaves
            // vector at its previous value (empty for a fresh Role). abs drops any sign the caller
            // passed, so "-2" becomes "2".
            vector.toIntOrNull()?.let {
                role.vector = abs(it).toString()
            }
            return this
        }

        fun vector(vector: Int): levelUp {
            role.vector = abs(vector).toString()
            return this
        }

        fun scalar(scalar: String): levelUp {
            role.scalar = scalar
            return this
        }

        fun source(source: String): levelUp {
            role.source = source
            return this
        }

        fun playerId(playerId: String): levelUp {
            role.playerId = playerId
            return this
        }

        fun serverId(serverId: String): levelUp {
            role.serverId = serverId
            return this
        }

        fun roleId(roleId: String): levelUp {
            role.roleId = roleId
            return this
        }

        fun roleName(roleName: String): levelUp {
            role.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): levelUp {
            role.cpExtProps = cpExtProps
            return this
        }

        fun build(): Role {
            // levelDown sets this same code, so readers tell a rise from a drop only by the sign
            // of vector.
            role.trace = "exp_level"
            return role
        }

    }

    data class levelDown(var role: Role = Role()) {

        // A level drop is recorded as a negative amount
        fun vector(vector: String): levelDown {
            // Input "5" and input "-5" both produce "-5", because the sign is stripped before the
            // minus is added. Unparsable input leaves vector unchanged.
            vector.toIntOrNull()?.let {
                role.vector = "-${abs(it)}"
            }
            return this
        }

        fun vector(vector: Int): levelDown {
            role.vector = "-${abs(vector)}"
            return this
        }

        fun scalar(scalar: String): levelDown {
            role.scalar = scalar
            return this
        }

        fun source(source: String): levelDown {
            role.source = source
            return this
        }

        fun playerId(playerId: String): levelDown {
            role.playerId = playerId
            return this
        }

        fun serverId(serverId: String): levelDown {
            role.serverId = serverId
            return this
        }

        fun roleId(roleId: String): levelDown {
            role.roleId = roleId
            return this
        }

        fun roleName(roleName: String): levelDown {
            role.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): levelDown {
            role.cpExtProps = cpExtProps
            return this
        }

        fun build(): Role {
            role.trace = "exp_level"
            return role

        }

    }

    /**
     * This builder has the same shape and vector handling as levelUp; only the trace code set in
     * build differs.
     */
    data class vipLevelUp(var role: Role = Role()) {

        fun vector(vector: String): vipLevelUp {
            vector.toIntOrNull()?.let {
                role.vector = abs(it).toString()
            }
            return this
        }

        fun vector(vector: Int): vipLevelUp {
            role.vector = abs(vector).toString()
            return this
        }

        fun scalar(scalar: String): vipLevelUp {
            role.scalar = scalar
            return this
        }

        fun source(source: String): vipLevelUp {
            role.source = source
            return this
        }

        fun playerId(playerId: String): vipLevelUp {
            role.playerId = playerId
            return this
        }

        fun serverId(serverId: String): vipLevelUp {
            role.serverId = serverId
            return this
        }

        fun roleId(roleId: String): vipLevelUp {
            role.roleId = roleId
            return this
        }

        fun roleName(roleName: String): vipLevelUp {
            role.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): vipLevelUp {
            role.cpExtProps = cpExtProps
            return this
        }

        fun build(): Role {
            // This is the only builder that does not use "exp_level", which separates VIP
            // progression from ordinary level changes.
            role.trace = "vip_level"
            return role
        }

    }


}
