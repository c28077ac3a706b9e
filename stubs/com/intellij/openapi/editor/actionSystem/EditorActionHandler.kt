// Stand-in for the host IDE's editor action handlers: an action such as Backspace runs through a
// handler, which may wrap the original one.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
    abstract fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?)
}
