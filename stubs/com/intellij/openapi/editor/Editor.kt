// Stand-in for the host IDE's text editor: a document shown with one caret, its selection and
// settings; offsets map to logical lines and columns (tabs expanded; past the line end the caret
// may stand in virtual space).
package com.intellij.openapi.editor

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

data class LogicalPosition(val line: Int, val column: Int)

class EditorSettings {
    var isVirtualSpace: Boolean = false
}

class EditorComponent {
    /**
     * Focus here is a settable flag, true from the start, rather than Swing focus as for the host
     * IDE's content component.
     */
    var focused: Boolean = true
    fun hasFocus(): Boolean = focused
}

class Editor(val document: Document, val project: Project?, val virtualFile: VirtualFile? = null) {
    val settings = EditorSettings()
    val contentComponent = EditorComponent()
    val caretModel = CaretModel(Caret(this))
    val selectionModel = SelectionModel(caretModel.primaryCaret)

    init {
        (document as DocumentImpl).listeners += { offset, oldLength, newLength -> caretModel.primaryCaret.documentChanged(offset, oldLength, newLength) }
    }

    fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val line = document.getLineNumber(offset)
        return LogicalPosition(line, column(document.getLineStartOffset(line), offset))
    }

    /** The offset at the column, or the line's end when the column lies past it. */
    fun logicalPositionToOffset(position: LogicalPosition): Int {
        val start = document.getLineStartOffset(position.line)
        var offset = start
        while (offset < document.getLineEndOffset(position.line) && column(start, offset + 1) <= position.column) offset++
        return offset
    }

    // A tab reaches the next multiple of the project's tab size.
    private fun column(lineStart: Int, offset: Int): Int {
        val tabSize = project?.let { CodeStyle.getSettings(this).indentOptions.TAB_SIZE } ?: 4
        return (lineStart until offset).fold(0) { column, i -> if (document.charsSequence[i] == '\t') column + tabSize - column % tabSize else column + 1 }
    }
}

class Caret(val editor: Editor) {
    var offset: Int = 0
        private set
    /** Columns of virtual space past the line end. */
    var virtualColumns: Int = 0
        private set
    var selectionStart: Int = 0
    var selectionEnd: Int = 0

    val logicalPosition: LogicalPosition
        get() = editor.offsetToLogicalPosition(offset).let { it.copy(column = it.column + virtualColumns) }
    val selectionRange: TextRange get() = TextRange(selectionStart, selectionEnd)

    /**
     * locateBeforeSoftWrap is ignored, as this editor has no soft wraps; in the host IDE it puts
     * the caret before a soft wrap that falls at the offset.
     */
    @JvmOverloads
    fun moveToOffset(offset: Int, locateBeforeSoftWrap: Boolean = false) {
        require(offset in 0..editor.document.textLength) { "Offset $offset out of 0..${editor.document.textLength}" }
        this.offset = offset
        virtualColumns = 0
        if (selectionStart == selectionEnd) { selectionStart = offset; selectionEnd = offset }
    }

    fun moveToLogicalPosition(position: LogicalPosition) {
        moveToOffset(editor.logicalPositionToOffset(position))
        virtualColumns = position.column - editor.offsetToLogicalPosition(offset).column
    }

    fun removeSelection() {
        selectionStart = offset
        selectionEnd = offset
    }

    // An insertion at an offset leaves the offset where it is; text replaced around it moves it to
    // the change's start.
    internal fun documentChanged(start: Int, oldLength: Int, newLength: Int) {
        fun shift(p: Int) = if (p <= start) p else if (p >= start + oldLength) p + newLength - oldLength else start
        offset = shift(offset)
        selectionStart = shift(selectionStart)
        selectionEnd = shift(selectionEnd)
    }
}

/**
 * Holds one caret only; the host IDE's caret model can hold several, and its currentCaret is the
 * caret being processed in a per-caret run, else the primary one.
 */
class CaretModel(val primaryCaret: Caret) {
    val currentCaret: Caret get() = primaryCaret
    val offset: Int get() = primaryCaret.offset
    val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition

    fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)
    fun moveToLogicalPosition(position: LogicalPosition) = primaryCaret.moveToLogicalPosition(position)
}

class SelectionModel(private val caret: Caret) {
    val selectionStart: Int get() = caret.selectionStart
    val selectionEnd: Int get() = caret.selectionEnd
    val selectedText: String? get() = if (hasSelection()) caret.editor.document.text.substring(selectionStart, selectionEnd) else null
    val blockSelectionStarts: IntArray get() = intArrayOf(selectionStart)

    fun hasSelection(): Boolean = selectionStart != selectionEnd

    fun setSelection(startOffset: Int, endOffset: Int) {
        caret.selectionStart = startOffset
        caret.selectionEnd = endOffset
    }
}

object EditorModificationUtilEx {
    @JvmStatic
    fun deleteSelectedText(editor: Editor) {
        val selection = editor.selectionModel
        if (!selection.hasSelection()) return
        val start = selection.selectionStart
        editor.document.deleteString(start, selection.selectionEnd)
        editor.caretModel.primaryCaret.removeSelection()
        editor.caretModel.moveToOffset(start)
    }
}
