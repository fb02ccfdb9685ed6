/*
 * Models a "misc" trace record whose string fields carry JsonName keys for serialization, filled
 * through the nested misc builder that create chains. Every field except category defaults to an
 * empty string.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName

class Misc : Trace() {

    @JsonName(name = "category")
    val category: String = "misc"

    @JsonName(name="trace")
    var trace: String = ""

    @JsonName(name="subCategory")
    var subCategory: String = ""

    @JsonName(name="value")
    var value: String = ""

    @JsonName(name="playerId")
    var playerId: String = ""

    @JsonName(name="serverId")
    var serverId: String = ""

    @JsonName(name="roleId")
    var roleId: String = ""

    @JsonName(name="roleName")
    var roleName: String = ""

    @JsonName(name="cpExtProps")
    var cpExtProps: String = ""

    /**
     * Returns a new Misc rather than changing this instance, copying each argument into its
     * same-named field.
     */
    fun create(
        subCategory: String,
        trace: String,
        value: String,
        playerId: String,
        serverId: String,
        roleId: String,
        roleName: String,
        cpExtProps: String,
    ): Misc {
        return misc(trace = trace).subCategory(subCategory)
            .trace(trace).value(value).playerId(playerId).serverId(serverId).roleId(roleId).roleName(
                roleName
            ).cpExtProps(cpExtProps).build()
    }

    /**
     * The constructor's trace value is not copied into the held Misc; only the trace setter writes
     * misc.trace.
     */
    data class misc(var trace: String = "misc", var misc: Misc = Misc()) {

        /**
         * Each setter writes into the held Misc and returns this builder through apply, so calls
         * chain in any order.
         */
        fun trace(trace: String) = apply { misc.trace = trace }

        fun subCategory(subCategory: String) = apply { misc.subCategory = subCategory }

        fun value(value: String) = apply { misc.value = value }

        fun playerId(playerId: String) = apply { misc.playerId = playerId }

        fun serverId(serverId: String) = apply { misc.serverId = serverId }

        fun roleId(roleId: String) = apply { misc.roleId = roleId }

        fun roleName(roleName: String) = apply { misc.roleName = roleName }

        fun cpExtProps(cpExtProps: String) = apply { misc.cpExtProps = cpExtProps }

        /**
         * Returns the same instance the builder holds, so setter calls after build still change
         * it.
         */
        fun build(): Misc = misc
    }
}
