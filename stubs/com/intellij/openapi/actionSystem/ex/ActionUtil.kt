// Stand-in for the host IDE's action system: performs an action and tells the action listeners
// that META-INF/plugin.xml registers (<applicationListeners>) before and after.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

object ActionUtil {
    private val listeners by lazy {
        ExtensionPointName.pluginXmlElements("listener").filter { it.getAttribute("topic") == AnActionListener::class.java.name }
            .map { ExtensionPointName.newInstance(it.getAttribute("class")) as AnActionListener }
    }

    @JvmStatic
    fun performActionDumbAwareWithCallbacks(action: AnAction, e: AnActionEvent) {
        listeners.forEach { it.beforeActionPerformed(action, e) }
        try {
            action.actionPerformed(e)
        } finally {
            listeners.forEach { it.afterActionPerformed(action, e) }
        }
    }
}
