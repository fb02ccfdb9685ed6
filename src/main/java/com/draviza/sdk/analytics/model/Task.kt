/*
 * Models a task analytics event whose fields carry JsonName keys, built through three nested
 * builders, one per trace kind. create sends a trace string to the matching builder. That builder
 * writes each argument into the single Task it wraps and stamps trace when build is called.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName

class Task : Trace() {

    /**
     * category is a val fixed to "task", so neither create nor the builders can change it.
     */
    @JsonName(name = "category")
    val category: String = "task"

    /**
     * trace stays "" unless a builder's build stamps "main", "branch" or "daily".
     */
    @JsonName(name = "trace")
    var trace: String = ""

    @JsonName(name = "taskId")
    var taskId: String = ""

    @JsonName(name = "process")
    var process: String = ""

    @JsonName(name = "done")
    var done: Boolean = false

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
     * create never reads the receiver's fields and returns a separate Task; for example,
     * create("daily", "t1", ...) yields trace "daily" and taskId "t1".
     */
    fun create(
        trace: String,
        taskId: String,
        process: String,
        done: Boolean,
        playerId: String,
        serverId: String,
        roleId: String,
        roleName: String,
        cpExtProps: String
    ): Task {

        // Matching is exact and case-sensitive; "Main" or "" falls to else, which returns a
        // default Task and drops every other argument.
        return when (trace) {
            "main" -> Task.main()
                .taskId(taskId).process(process).done(done)
                .playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName)
                .cpExtProps(cpExtProps).build()

            "branch" -> Task.branch()
                .taskId(taskId).process(process).done(done)
                .playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName)
                .cpExtProps(cpExtProps).build()

            "daily" -> Task.daily()
                .taskId(taskId).process(process).done(done)
                .playerId(playerId).serverId(serverId)
                .roleId(roleId).roleName(roleName)
                .cpExtProps(cpExtProps).build()

            else -> Task()
        }
    }

    /**
     * Each setter mutates the wrapped task and returns this builder via apply, so calls chain in
     * any order and a repeated setter overwrites the earlier value.
     */
    data class main(
        var task: Task = Task()
    ) {
        fun taskId(taskId: String) = apply { task.taskId = taskId }
        fun process(process: String) = apply { task.process = process }
        fun done(done: Boolean) = apply { task.done = done }
        fun playerId(playerId: String) = apply { task.playerId = playerId }
        fun serverId(serverId: String) = apply { task.serverId = serverId }
        fun roleId(roleId: String) = apply { task.roleId = roleId }
        fun roleName(roleName: String) = apply {
            task.roleName = roleName
        }

        fun cpExtProps(cpExtProps: String) = apply {
            task.cpExtProps = cpExtProps
        }

        fun build(): Task {
            // build hands back the wrapped instance rather than a copy, so later setter calls
            // still change the returned Task.
            return task.apply { trace = "main" }
        }
    }

    /**
     * Because data class copy() is shallow, a copied builder shares the same Task.
     */
    data class branch(
        var task: Task = Task()
    ) {
        fun taskId(taskId: String) = apply { task.taskId = taskId }
        fun process(process: String) = apply { task.process = process }
        fun done(done: Boolean) = apply { task.done = done }
        fun playerId(playerId: String) = apply { task.playerId = playerId }
        fun serverId(serverId: String) = apply { task.serverId = serverId }
        fun roleId(roleId: String) = apply { task.roleId = roleId }
        fun roleName(roleName: String) = apply {
            task.roleName = roleName
        }

        fun cpExtProps(cpExtProps: String) = apply {
            task.cpExtProps = cpExtProps
        }

        fun build(): Task {
            return task.apply { trace = "branch" }
        }
    }

    /**
     * Only the trace value written by build differs from the other builders.
     */
    data class daily(
        var task: Task = Task()
    ) {
        fun taskId(taskId: String) = apply { task.taskId = taskId }
        fun process(process: String) = apply { task.process = process }
        fun done(done: Boolean) = apply { task.done = done }
        fun playerId(playerId: String) = apply { task.playerId = playerId }
        fun serverId(serverId: String) = apply { task.serverId = serverId }
        fun roleId(roleId: String) = apply { task.roleId = roleId }
        fun roleName(roleName: String) = apply {
            task.roleName = roleName
        }

        fun cpExtProps(cpExtProps: String) = apply {
            task.cpExtProps = cpExtProps
        }

        fun build(): Task {
            return task.apply { trace = "daily" }
        }
    }

}
