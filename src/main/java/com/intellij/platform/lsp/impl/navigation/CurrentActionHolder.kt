/*
 * Tracks which action is running: the listener stores the action's class in the application-wide
 * holder before the action is performed and clears it afterwards, so code run during an action can
 * read it.
 */
package com.intellij.platform.lsp.impl.navigation

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.components.service
import com.intellij.util.application

/** Knows the class of the action being performed, told by [CurrentActionListener]. */
class CurrentActionHolder {
  /**
   * Volatile so readers on other threads see the latest value.
   */
  @Volatile
  var currentActionClass: Class<*>? = null
    internal set
}

internal class CurrentActionListener : AnActionListener {
  override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
    application.service<CurrentActionHolder>().currentActionClass = action.javaClass
  }

  override fun afterActionPerformed(action: AnAction, event: AnActionEvent) {
    application.service<CurrentActionHolder>().currentActionClass = null
  }
}
