// Stand-in for the host IDE's debugger manager: starts a session, shows its tab and keeps the
// running sessions.
package com.intellij.xdebugger

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) {
    val debugSessions: MutableList<XDebugSession> = CopyOnWriteArrayList()

    /**
     * The clearLogs argument is ignored in this stub.
     */
    fun startSessionAndShowTab(sessionName: String, contentToReuse: RunContentDescriptor?, clearLogs: Boolean, starter: XDebugProcessStarter): XDebugSession {
        val session = XDebugSessionImpl(sessionName) { debugSessions -= it }
        session.debugProcess = starter.start(session)
        session.runContentDescriptor = RunContentDescriptor(sessionName, JPanel())
        Disposer.register(session.runContentDescriptor, session.ui.contentManager)
        debugSessions += session
        RunContentManager.getInstance(project).showRunContent(session.runContentDescriptor, contentToReuse)
        return session
    }

    companion object {
        fun getInstance(project: Project): XDebuggerManager = project.service()
    }
}
