/*
 * Handles Tab and Shift+Tab for a typing assistant by rewriting the leading whitespace of the
 * caret's line. handleTabOrTabLeftPressed reads the primary caret's selection and the line text
 * before the caret. Inside one editor command it clears the selection, fills virtual space and
 * calls a caller-supplied single-line indent function, then moves the caret to the offset that
 * function returns. decreaseIndentOnSingleLine and decreaseIndentOnLineFromBlockSelection are
 * outdent functions of the two passed-in shapes. Both rely on adjustIndentToColumn, which shortens
 * indentation to a target visual column.
 */
package com.intellij.resharper.cpp.assist.utils

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions
import com.jetbrains.rider.editors.getPsiFile

object TypingAssistUtils {

    /**
     * Picks which branch of handleTabOrTabLeftPressed runs when Tab is pressed.
     */
    enum class TabOnSelectionProcessing { INDENT_SELECTION, OVERWRITE_SELECTION, RESHARPER_HEURISTIC }

    /**
     * indentSingleLine receives the indent options, the visual column count of the text before the
     * caret, the caret offset, that text and the editor, and returns a new caret offset or -1 to
     * leave the caret in place.
     */
    fun handleTabOrTabLeftPressed(
        project: Project,
        editor: Editor,
        indentLineFromBlock: (IndentOptions, String, Editor, Int) -> Unit,
        indentSingleLine: (IndentOptions, Int, Int, CharSequence, Editor) -> Int,
        tabOnSelectionProcessing: TabOnSelectionProcessing,
    ): Boolean {
        val selectionModel = editor.selectionModel
        val caretModel = editor.caretModel
        var singleSelectionRange = caretModel.primaryCaret.selectionRange
        // More than one block selection start means a column selection spanning several carets, so
        // no single line's prefix is read.
        var isBlockSelection = selectionModel.blockSelectionStarts.size > 1
        var textBeforeCaret = if(isBlockSelection) "" else getTextBeforeCaret(editor, singleSelectionRange)
        when (tabOnSelectionProcessing) {
            TabOnSelectionProcessing.INDENT_SELECTION -> {
                TODO("not implemented")
            }
            TabOnSelectionProcessing.OVERWRITE_SELECTION -> {
                val blockSelection = false
                if (tabOnSelectionProcessing == TabOnSelectionProcessing.RESHARPER_HEURISTIC) {
                    if (textBeforeCaret.isNotBlank()) {
                        return false
                    }
                }

                val psiFile = editor.getPsiFile()
                val formatterSettings = CodeStyle.getSettings(editor).getIndentOptionsByFile(psiFile)
                if (tabOnSelectionProcessing == TabOnSelectionProcessing.RESHARPER_HEURISTIC) {
                    if (formatterSettings.USE_TAB_CHARACTER) {
                        if ((formatterSettings.TAB_SIZE != formatterSettings.INDENT_SIZE)) return false
                    }
                }
                var newCaretPosition = -1
                // All edits run as one command with id "Tab", so a single undo reverts them
                // together.
                CommandProcessor.getInstance().executeCommand(project, {
                    if (blockSelection) TODO("not implemented")
                    else {
                        caretModel.currentCaret.removeSelection()
                        // Fills virtual space so the document text before the caret matches the
                        // visible column; the range and prefix are then re-read because this and
                        // the selection removal may have changed them.
                        EditorUtil.fillVirtualSpaceUntilCaret(editor)
                        singleSelectionRange = caretModel.primaryCaret.selectionRange
                        textBeforeCaret = getTextBeforeCaret(editor, singleSelectionRange)
                        // Visual columns with tab stops every TAB_SIZE, e.g. "\t  " with TAB_SIZE
                        // 4 gives 6.
                        val colCount = StringUtil.expandTabsAndCountColumns(textBeforeCaret, 0, formatterSettings.TAB_SIZE)
                        newCaretPosition = indentSingleLine(
                            formatterSettings,
                            colCount,
                            editor.caretModel.offset,
                            textBeforeCaret,
                            editor
                        )

                        if (newCaretPosition != -1) {
                            editor.caretModel.moveToOffset(newCaretPosition)
                        }
                    }
                }, TAB_COMMAND_ID, null)
                return true
            }
            TabOnSelectionProcessing.RESHARPER_HEURISTIC -> {
                TODO("not implemented")
            }
        }
    }

    fun decreaseIndentOnSingleLine(
        formatterSettings: IndentOptions,
        colCount: Int,
        caretPosition: Int,
        textBeforeCaret: CharSequence,
        editor: Editor,
    ): Int {
        val indentSize =
            if (formatterSettings.USE_TAB_CHARACTER) formatterSettings.TAB_SIZE else formatterSettings.INDENT_SIZE
        // Deletes back to the previous indent stop: with size 4, column 10 loses 2 to reach 8, and
        // column 8 loses a full 4.
        val indentToDelete = if (colCount % indentSize == 0) indentSize else colCount % indentSize

        return adjustIndentToColumn(
            textBeforeCaret,
            indentToDelete,
            formatterSettings,
            editor,
            caretPosition
        )
    }

    /**
     * indent is the leading whitespace of a line in a block selection, and lineStartOffset is
     * where that line begins in the document.
     */
    fun decreaseIndentOnLineFromBlockSelection(
        formatterSettings: IndentOptions,
        indent: String,
        editor: Editor,
        lineStartOffset: Int,
    ) {
        val lastTabIndex: Int = indent.lastIndexOf('\t')
        if (formatterSettings.USE_TAB_CHARACTER && lastTabIndex != -1) {
            // caret is in tabs indentation and more tabs exist
            val lastSymbolIndex = lastTabIndex + 1
            // Index of the previous tab, or -1 when the last tab is the only one.
            val placeToMoveIndex: Int = if (lastTabIndex == 0) -1 else indent.lastIndexOf('\t', lastTabIndex - 1)
            // Character indices, not columns, are compared. With TAB_SIZE 4 and a tab, six spaces
            // and a tab, the gap is 7 > 4, deltaTabs 6 gives one whole stop, and deletion covers
            // indices 5..8, leaving a tab and four spaces.
            val symbolAfterIndentationToDeleteIndex =
                if (lastTabIndex - placeToMoveIndex <= formatterSettings.TAB_SIZE) {
                    // deleting last tab indentation
                    placeToMoveIndex + 1
                } else {
                    // move caret to largest tab position but not including last place to move
                    // deltaTabs is a column of the last tab - last place to move
                    val deltaTabs = lastTabIndex - placeToMoveIndex - 1
                    val leftTabsAmount = deltaTabs / formatterSettings.TAB_SIZE
                    placeToMoveIndex + 1 + leftTabsAmount * formatterSettings.TAB_SIZE
                }
            // do not forget that index of document offset is lineStartOffset + text indent index
            editor.document.deleteString(lineStartOffset + symbolAfterIndentationToDeleteIndex, lineStartOffset + lastSymbolIndex)
        } else {
            // Without tab indentation, one INDENT_SIZE is removed, and the caret end offset is
            // taken as the end of the indent.
            val indentToDelete = formatterSettings.INDENT_SIZE
            adjustIndentToColumn(indent, indentToDelete, formatterSettings, editor, lineStartOffset + indent.length)
        }
    }


    // Removes indentToDelete columns from the indentation ending at oldOffset, padding with spaces
    // when a tab would overshoot the target column; returns the new end offset.
    private fun adjustIndentToColumn(
        text: CharSequence,
        indentToDelete: Int,
        formatterSettings: IndentOptions,
        editor: Editor,
        oldOffset: Int
    ): Int {
        var caretSpaces = StringUtil.expandTabsAndCountColumns(
            text,
            0,
            formatterSettings.TAB_SIZE
        ) - indentToDelete
        // Deleting more columns than exist clamps the target to column 0, so the whole indentation
        // is removed.
        if (caretSpaces < 0) caretSpaces = 0
        var indentLength = text.length
        var lastOffset = 0

        var i = 0
        var nextOffset = 0
        var tabSize = formatterSettings.TAB_SIZE
        // Walks the text, tracking the visual column after each character, and stops at the first
        // character whose end reaches or passes the target column.
        while (i < text.length) {
            val c = text[i]
            lastOffset = nextOffset
            if (c == '\t') {
                nextOffset += tabSize - nextOffset % tabSize
            } else {
                nextOffset++
            }
            if (nextOffset == caretSpaces) {
                indentLength = i + 1
                break
            } else if (nextOffset > caretSpaces) {
                indentLength = i
                nextOffset = lastOffset
                break
            }
            i += 1
        }

        val spaceSeq: String = if (nextOffset >= caretSpaces) {
            ""
        } else {
            " ".repeat(caretSpaces - nextOffset)
        }

        // Assumes text ends exactly at oldOffset, so the start of text in the document is
        // oldOffset - text.length.
        editor.document.replaceString(oldOffset - text.length + indentLength, oldOffset, spaceSeq)
        return oldOffset - text.length + indentLength + spaceSeq.length
    }

    fun isCaretOnIndenting(editor: Editor, selection: TextRange): Boolean {
        return getTextBeforeCaret(editor, selection).isNullOrBlank()
    }

    /**
     * With a non-empty single-line selection the prefix runs to the selection end, so selected
     * text counts as text before the caret.
     */
    fun getTextBeforeCaret(editor: Editor, selection: TextRange): CharSequence {
        val document = editor.document
        var caretOffset = selection.startOffset
        val selectionEndOffset = selection.endOffset

        val startLogPosition = editor.offsetToLogicalPosition(caretOffset)
        val endLogPosition = editor.offsetToLogicalPosition(selectionEndOffset)

        // A non-blank marker for multi-line selections, which makes isCaretOnIndenting report
        // false.
        if (startLogPosition.line != endLogPosition.line) return "."
        if (!selection.isEmpty) caretOffset = selectionEndOffset

        val lineStartOffset = document.getLineStartOffset(startLogPosition.line)
        return document.immutableCharSequence.subSequence(lineStartOffset, caretOffset)
    }

    private const val TAB_COMMAND_ID = "Tab"
}
