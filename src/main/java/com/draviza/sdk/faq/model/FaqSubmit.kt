package com.draviza.sdk.faq.model

/**
 * Body of a new feedback: its type code, text, picture URLs joined by ";", and the game role.
 */
class FaqSubmit(var type: String, var content: String, var imageUrl: String) {
    var roleId: String = ""
    var roleName: String = ""
    var serverId: String = ""
    var serverName: String = ""
}
