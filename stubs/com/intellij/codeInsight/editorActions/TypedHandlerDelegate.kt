// Stand-in for the host IDE's typing hooks: a delegate is asked about each typed character
// before the selection is removed and the character inserted.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
    /** STOP: the delegate handled the key; CONTINUE: the host goes on with its own typing. */
    enum class Result { STOP, CONTINUE }

    open fun beforeSelectionRemoved(c: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE
}
