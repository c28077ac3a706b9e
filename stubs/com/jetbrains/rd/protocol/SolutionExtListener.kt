// Stand-in for the IDE's front end: a listener told when a model extension of the solution appears.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T> {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}
