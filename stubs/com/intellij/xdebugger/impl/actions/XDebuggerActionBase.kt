// Stand-in for the host IDE's debugger actions: an action enabled and performed by its handler.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.DebuggerSupport

abstract class DebuggerActionHandler {
    abstract fun perform(project: Project, event: AnActionEvent)
    abstract fun isEnabled(project: Project, event: AnActionEvent): Boolean
}

abstract class XDebuggerActionBase : AnAction() {
    protected abstract fun getHandler(debuggerSupport: DebuggerSupport): DebuggerActionHandler

    override fun update(e: AnActionEvent) {
        // Only the one DebuggerSupport object decides here; the platform asks each registered
        // debugger support in turn.
        e.presentation.isEnabled = e.project?.let { getHandler(DebuggerSupport).isEnabled(it, e) } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { getHandler(DebuggerSupport).perform(it, e) }
    }
}
