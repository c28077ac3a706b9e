/*
 * Adds a Restart debugger action. Its handler finds a session id from the action event, looks up
 * that session in the solution's cppCTDModel and fires its restart signal. The action is enabled
 * only when a session id is found.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.DebuggerSupport
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.actions.XDebuggerActionBase
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.cppCTDModel
import com.jetbrains.rider.projectView.solution

class CppCTRestartAction : XDebuggerActionBase() {
  init {
    templatePresentation.text = "Restart"
    templatePresentation.description = "Restart"
    templatePresentation.icon = AllIcons.Actions.RestartDebugger
  }

  override fun getHandler(debuggerSupport: DebuggerSupport): DebuggerActionHandler {
    // The handler keeps no state, so a new one is created on each call.
    return Handler()
  }

  private class Handler : CTDDebuggerActionHandler() {

    override fun perform(project: Project, event: AnActionEvent) {
      val sessionId = findSessionId(event) ?: return
      // If no session is stored under that id, the lookup gives null and nothing is fired.
      val model = project.solution.cppCTDModel.sessions[sessionId]
      model?.restart?.fire()
    }

    override fun isEnabled(project: Project, event: AnActionEvent): Boolean {
      return findSessionId(event) != null
    }
  }
}
