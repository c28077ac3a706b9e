// Stand-in for the IDE's front end: a lifetime that ends when the debug session stops.
package com.jetbrains.rider.debugger.util

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.rd.util.lifetime.Lifetime

fun XDebugSession.createLifetime(parent: Lifetime): Lifetime {
    val lifetime = parent.createNested()
    addSessionListener(object : XDebugSessionListener {
        override fun sessionStopped() = lifetime.terminate()
    })
    return lifetime
}
