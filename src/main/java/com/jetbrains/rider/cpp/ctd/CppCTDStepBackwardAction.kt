/*
 * Adds a "Step backward" debugger action for CTD sessions. Its handler is enabled only while the
 * session is paused and the CppCTDProcess reports step-back support. Performing it fires a
 * CppCTDStepBackwardActionModel on the process's session proxy.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.DebuggerSupport
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.actions.XDebuggerActionBase
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.rider.model.CppCTDStepBackwardActionModel

class CppCTDStepBackwardAction: XDebuggerActionBase()
{
    init {
        with(templatePresentation) {
            text = "Step backward"
            description = "Step backward"
            icon = AllIcons.Debugger.EvaluationResult
        }
    }

    override fun getHandler(debuggerSupport: DebuggerSupport): DebuggerActionHandler = Handler()

    private class Handler : CTDDebuggerActionHandler() {


        override fun perform(project: Project, event: AnActionEvent) {
            val session = DebuggerUIUtil.getSession(event)
            // With no session, or a session run by another kind of debug process, the action does
            // nothing.
            val process = session?.debugProcess as? CppCTDProcess ?: return
            process.sessionProxy.debuggerAction.fire(CppCTDStepBackwardActionModel())
        }

        override fun isEnabled(project: Project, event: AnActionEvent): Boolean {
            val session = DebuggerUIUtil.getSession(event) ?: return false
            val process = session.debugProcess as? CppCTDProcess ?: return false
            // An unset hasStepBack gives null, which counts as false, so the action stays disabled
            // until the process reports true.
            return session.isPaused && process.sessionProxy.hasStepBack.valueOrNull == true

        }
    }

}
