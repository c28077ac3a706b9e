// Stand-in for the host IDE's debugger framework: a debug session and its listener.
package com.intellij.xdebugger

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi

interface XDebugSession {
    val debugProcess: XDebugProcess
    val runContentDescriptor: RunContentDescriptor
    val ui: RunnerLayoutUi
    val isPaused: Boolean
    val isStopped: Boolean
    var isPauseActionSupported: Boolean

    fun sessionResumed()
    fun stop()
    fun addSessionListener(listener: XDebugSessionListener)
}

interface XDebugSessionListener {
    fun sessionStopped()
}
