package com.draviza.sdk.model

import java.io.Serializable

/**
 * The game role, sent to v1/users/roles and kept under SharePrefUtil.SP_ROLE_INFO.
 */
class SubmitRoleInfo : Serializable {
    var roleId: String = ""
    var roleName: String = ""
    var roleLevel: String = ""
    var serverId: String = ""
    var serverName: String = ""
}
