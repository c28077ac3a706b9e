// Stand-in for the host IDE's Backspace hooks: a handler wraps the original Backspace handler and
// runs as a write action; SmartBackspaceMode is the user's choice for Backspace in indentation.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

enum class SmartBackspaceMode { OFF, INDENT, AUTOINDENT }

open class BackspaceHandler(protected val myOriginalHandler: EditorActionHandler) : EditorActionHandler() {
    override fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) =
        executeWriteAction(editor, caret ?: editor.caretModel.currentCaret, dataContext)

    open fun executeWriteAction(editor: Editor, caret: Caret, dataContext: DataContext?) =
        myOriginalHandler.execute(editor, caret, dataContext)
}
