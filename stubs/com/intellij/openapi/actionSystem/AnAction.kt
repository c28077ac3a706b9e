// Stand-in for the host IDE's actions: an action, its presentation and the event it is invoked
// with.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

abstract class AnAction {
    val templatePresentation = Presentation()

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)
}

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
}

class AnActionEvent(val project: Project?, val dataContext: DataContext, val presentation: Presentation = Presentation())
