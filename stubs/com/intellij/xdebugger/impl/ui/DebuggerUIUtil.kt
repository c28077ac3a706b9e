// Stand-in for the host IDE's debugger UI utilities: the session of an action event is the running
// session whose tab holds the event's context component.
package com.intellij.xdebugger.impl.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import javax.swing.SwingUtilities

object DebuggerUIUtil {
    @JvmStatic
    fun getSession(e: AnActionEvent): XDebugSession? {
        val component = e.dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) ?: return null
        return e.project?.let { project -> XDebuggerManager.getInstance(project).debugSessions.find {
            SwingUtilities.isDescendingFrom(component, it.runContentDescriptor.component)
        } }
    }
}
