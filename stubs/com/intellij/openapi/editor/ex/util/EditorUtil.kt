// Stand-in for the host IDE's editor utilities.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor

object EditorUtil {
    /** Writes spaces for the caret's virtual space, so the caret stands on real text. */
    @JvmStatic
    fun fillVirtualSpaceUntilCaret(editor: Editor) {
        val caret = editor.caretModel.primaryCaret
        val spaces = caret.virtualColumns
        if (spaces == 0) return
        val offset = caret.offset
        editor.document.insertString(offset, " ".repeat(spaces))
        caret.moveToOffset(offset + spaces)
    }
}
