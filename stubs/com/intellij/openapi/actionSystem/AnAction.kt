// Stand-in for the host IDE's actions: an action, its presentation and the event it is invoked
// with: its data context, or the file and caret offset of the editor it is invoked in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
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

class AnActionEvent(
    val project: Project?, val dataContext: DataContext, val presentation: Presentation = Presentation(),
    val psiFile: PsiFile? = null, val caretOffset: Int = -1
) {
    constructor(psiFile: PsiFile, caretOffset: Int) : this(psiFile.project, DataContext { null }, Presentation(), psiFile, caretOffset)
}
