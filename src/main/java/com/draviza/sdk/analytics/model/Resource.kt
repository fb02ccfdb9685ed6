/*
 * Builds resource analytics records whose properties each carry a JsonName key, with a signed
 * amount held in vector. create picks a builder by the incoming trace name, passes every argument
 * through that builder's setters and returns the built record. An unknown name yields a record
 * whose fields are empty apart from category. Each builder holds one Resource, changes it through
 * chained setters and stamps the trace label in build, so acquisitions store a non-negative amount
 * and consumptions a negative one.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName
import kotlin.math.abs

/**
 * Every property except category defaults to an empty string, so any field a builder never sets
 * stays empty.
 */
class Resource : Trace() {
    /**
     * category is a val fixed to "resource", so neither builder nor caller can change it.
     */
    @JsonName(name = "category")
    val category: String = "resource"
    @JsonName(name = "trace")
    var trace = ""
    @JsonName(name = "resourceId")
    var resourceId = ""
    @JsonName(name = "vector")
    var vector = ""
    @JsonName(name = "scalar")
    var scalar = ""
    @JsonName(name = "source")
    var source = ""
    @JsonName(name = "playerId")
    var playerId = ""
    @JsonName(name = "serverId")
    var serverId = ""
    @JsonName(name = "roleId")
    var roleId = ""
    @JsonName(name = "roleName")
    var roleName = ""
    @JsonName(name = "cpExtProps")
    var cpExtProps = ""

    /**
     * Ignores this object's own state and returns a new Resource. The match is exact and
     * case-sensitive, so the stored form "res_acquire" falls through to else.
     */
    fun create(trace: String, resourceId: String, vector: String, scalar: String,
               source: String, playerId: String, serverId: String, roleId: String,
               roleName: String, cpExtProps: String): Resource {
        return when (trace) {
            "resAcquire" -> {
                Resource.resAcquire()
                        .resourceId(resourceId)
                        .vector(vector)
                        .scalar(scalar)
                        .source(source)
                        .playerId(playerId)
                        .serverId(serverId)
                        .roleId(roleId)
                        .roleName(roleName)
                        .cpExtProps(cpExtProps)
                        .build()
            }
            "resConsume" -> {
                Resource.resConsume()
                        .resourceId(resourceId)
                        .vector(vector)
                        .scalar(scalar)
                        .source(source)
                        .playerId(playerId)
                        .serverId(serverId)
                        .roleId(roleId)
                        .roleName(roleName)
                        .cpExtProps(cpExtProps)
                        .build()
            }
            else -> {
                Resource()
            }
        }
    }

    /**
     * Uses the same dispatch as the String overload, but a Double vector needs no parsing, so the
     * builder always sets vector.
     */
    fun create(trace: String, resourceId: String, vector: Double, scalar: String,
               source: String, playerId: String, serverId: String, roleId: String,
               roleName: String, cpExtProps: String): Resource {
        return when (trace) {
            "resAcquire" -> {
                Resource.resAcquire()
                        .resourceId(resourceId)
                        .vector(vector)
                        .scalar(scalar)
                        .source(source)
                        .playerId(playerId)
                        .serverId(serverId)
                        .roleId(roleId)
                        .roleName(roleName)
                        .cpExtProps(cpExtProps)
                        .build()
            }
            "resConsume" -> {
                Resource.resConsume()
                        .resourceId(resourceId)
                        .vector(vector)
                        .scalar(scalar)
                        .source(source)
                        .playerId(playerId)
                        .serverId(serverId)
                        .roleId(roleId)
                        .roleName(roleName)
                        .cpExtProps(cpExtProps)
                        .build()
            }
            else -> {
                Resource()
            }
        }
    }

    /**
     * Each setter changes the wrapped Resource and returns this builder through apply for
     * chaining. build returns that same instance, so setter calls made after build still change
     * it.
     */
    data class resAcquire(var resource: Resource = Resource()) {
        fun resourceId(resourceId: String) = apply { resource.resourceId = resourceId }
        /**
         * Unparseable text such as "" or "ten" leaves vector at its previous value, which is empty
         * by default. Parsed values are stored as the text of their absolute value, so "-3"
         * becomes "3.0" and "2.50" becomes "2.5".
         */
        fun vector(vector: String) = apply {
            vector.toDoubleOrNull()?.let {
                resource.vector = "${abs(it)}"
            }
        }

        fun vector(vector: Double) = apply {
            resource.vector = "${abs(vector)}"
        }

        fun scalar(scalar: String) = apply { resource.scalar = scalar }
        fun source(source: String) = apply { resource.source = source }
        fun playerId(playerId: String) = apply { resource.playerId = playerId }
        fun serverId(serverId: String) = apply { resource.serverId = serverId }
        fun roleId(roleId: String) = apply { resource.roleId = roleId }
        fun roleName(roleName: String) = apply { resource.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { resource.cpExtProps = cpExtProps }

        fun build(): Resource {
            return resource.apply {
                trace = "res_acquire"
            }
        }
    }

    /**
     * Works like resAcquire, except that vector is stored negated and build stamps "res_consume".
     */
    data class resConsume(var resource: Resource = Resource()) {
        fun resourceId(resourceId: String) = apply { resource.resourceId = resourceId }
        fun vector(vector: String) = apply {
            vector.toDoubleOrNull()?.let {
                // Putting "-" in front of abs forces a negative sign whatever the input, so both
                // "3" and "-3" give "-3.0".
                resource.vector = "-${abs(it)}"
            }
        }

        fun vector(vector: Double) = apply {
            resource.vector = "-${abs(vector)}"
        }

        fun scalar(scalar: String) = apply { resource.scalar = scalar }
        fun source(source: String) = apply { resource.source = source }
        fun playerId(playerId: String) = apply { resource.playerId = playerId }
        fun serverId(serverId: String) = apply { resource.serverId = serverId }
        fun roleId(roleId: String) = apply { resource.roleId = roleId }
        fun roleName(roleName: String) = apply { resource.roleName = roleName }
        fun cpExtProps(cpExtProps: String) = apply { resource.cpExtProps = cpExtProps }

        /**
         * The trace is set last, so any trace value written before build is overwritten.
         */
        fun build(): Resource {
            return resource.apply {
                trace = "res_consume"
            }
        }
    }
}
