// Stand-in for the host IDE's action events: told before and after an action is performed.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

interface AnActionListener {
    fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {}
    fun afterActionPerformed(action: AnAction, event: AnActionEvent) {}
}
