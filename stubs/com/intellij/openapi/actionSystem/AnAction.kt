// Stand-in for the host IDE's actions: an action is performed on an event that carries its
// context, here the file and the caret offset.
package com.intellij.openapi.actionSystem

import com.intellij.psi.PsiFile

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val psiFile: PsiFile, val caretOffset: Int)
