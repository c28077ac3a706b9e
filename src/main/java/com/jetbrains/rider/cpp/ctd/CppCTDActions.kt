/*
 * Resolves an action's debug session by walking up from the event's context component through its
 * UI parents, returning the first attached session id, or null if none has one.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal fun findSessionId(event: AnActionEvent): Int? {
    val dataContext = event.dataContext
    for (component in UIUtil.uiParents(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT), false)) {
        if (component is JComponent) {
            val id = CppCTDHost.getSessionId(component)
            if (id != null) return id
        }
    }
    return null
}
