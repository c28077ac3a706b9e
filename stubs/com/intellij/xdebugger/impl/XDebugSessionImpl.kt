// Stand-in for the host IDE's debug session: records its suspend context; closing its tab or
// stopping it ends the process and tells the listeners.
package com.intellij.xdebugger.impl

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.frame.XSuspendContext

class XDebugSessionImpl(val sessionName: String, private val onStopped: (XDebugSession) -> Unit) : XDebugSession {
    override lateinit var debugProcess: XDebugProcess
    override lateinit var runContentDescriptor: RunContentDescriptor
    override val ui = RunnerLayoutUi("ConsoleContent", "FrameContent", "VariablesContent")
    override var isPauseActionSupported = true
    override var isStopped = false
        private set
    var suspendContext: XSuspendContext? = null
        private set
    override val isPaused get() = suspendContext != null
    private val listeners = ArrayList<XDebugSessionListener>()

    init {
        Disposer.register(ui.contentManager, Disposable { stop() })
    }

    /**
     * This stub only stores the context and ignores attract; the platform's session also tells its
     * listeners that it paused, and this one tells them nothing.
     */
    fun positionReached(suspendContext: XSuspendContext, attract: Boolean) {
        this.suspendContext = suspendContext
    }

    override fun sessionResumed() {
        suspendContext = null
    }

    override fun stop() {
        if (isStopped) return
        isStopped = true
        suspendContext = null
        debugProcess.stopAsync()
        debugProcess.processHandler.destroyProcess()
        onStopped(this)
        listeners.forEach { it.sessionStopped() }
    }

    override fun addSessionListener(listener: XDebugSessionListener) {
        listeners += listener
    }
}
