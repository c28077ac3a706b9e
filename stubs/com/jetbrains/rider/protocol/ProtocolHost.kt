// Stand-in for the IDE's front end: a project's protocol host, which holds the protocol to the backend.
package com.jetbrains.rider.protocol

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol

@Service(Service.Level.PROJECT)
class ProtocolHost {
    val protocol = Protocol()
}

val Project.protocolHostOrFirstExistentForDefault: ProtocolHost get() = service()
