/*
 * Bundles the editor-derived pieces that typing-assist code uses: a lexer over the current text, a
 * keyword provider, indent options and assist options. It also provides a deferred mode that
 * batches indentation edits. While defferModeIndentingMode is true, registerTrailingSpaces and
 * registerLineIndent only record changes, tryGetLineIndent reports the pending indents, and
 * skipParensBack memoizes its results. Turning the mode off writes every recorded change to the
 * document in one replaceString call and clears all three maps.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexer
import com.jetbrains.rider.editors.getPsiFile

class CppDummyFormatterContext(val editor: Editor) {
    /**
     * Each read builds and starts a new lexer over the whole document text, so callers keep the
     * returned instance instead of reading the property again.
     */
    val cachingLexer: CachingLexer
        get() {
            val cppLexer = CppLexer()
            val cachingLexer = CachingLexer(cppLexer)
            cachingLexer.start(editor.document.immutableCharSequence)
            return cachingLexer
        }

    val keywordsProvider: ICppWeakKeywordsProvider
        get() {
            return CppWeakKeywordsProvider.Cpp
        }

    val formatterSettings: CommonCodeStyleSettings.IndentOptions
        get() = CodeStyle.getSettings(editor).getIndentOptionsByFile(editor.getPsiFile())

    val optionsProvider: TypingAssistOptionsProvider
        get() {
            // Throws when the editor has no project.
            return TypingAssistOptionsProvider.getInstance(editor.project!!)
        }
    val document: Document get() = editor.document

    /**
     * Memoization happens only in deferred mode; outside it the map is null, and the backward skip
     * is computed again on every call.
     */
    fun skipParensBack(lexer: CachingLexer) {
        val position = lexer.currentRawPosition
        val positionAfterParens = mySkipParensBack?.get(position)
        if (positionAfterParens != null) {
            lexer.setCurrentToken(positionAfterParens)
            return
        }

        CppTypingAssistUtil.skipParensBack(lexer)
        mySkipParensBack?.put(position, lexer.currentRawPosition)
    }

    ////////////////////////////////////////// defer mode

    data class DocumentChange(val startOffset: Int, val oldLength: Int, val newText: String)

    private var mySkipParensBack: MutableMap<Int, Int>? = null
    private var myChangedIndents: MutableMap<Int, String>? = null
    private var myChangesAccumulator: MutableList<DocumentChange>? = null

    fun registerTrailingSpaces(startOffset: Int, oldLength: Int) {
        // The assert is checked only with assertions enabled; otherwise the !! on the null
        // accumulator throws when deferred mode is off.
        assert(defferModeIndentingMode)
        myChangesAccumulator!!.add(DocumentChange(startOffset, oldLength, ""))
    }

    fun registerLineIndent(startOffset: Int, oldLength: Int, lineIndex: Int, newText: String) {
        assert(defferModeIndentingMode)
        myChangesAccumulator!!.add(DocumentChange(startOffset, oldLength, newText))
        // Stored so that tryGetLineIndent can return a line's pending indent before the document
        // itself changes.
        myChangedIndents!![lineIndex] = newText
    }

    fun tryGetLineIndent(lineIndex: Int): String? {
        return myChangedIndents?.get(lineIndex)
    }

    var defferModeIndentingMode: Boolean
        get() = myChangesAccumulator != null
        set(value) {
            if (value) {
                // Enabling twice, or disabling when not enabled, throws IllegalArgumentException.
                require(myChangesAccumulator == null)
                myChangesAccumulator = ArrayList()
                myChangedIndents = LinkedHashMap()
                mySkipParensBack = LinkedHashMap()
            } else {
                require(myChangesAccumulator != null)
                if (myChangesAccumulator!!.isNotEmpty()) {

                    val buffer = StringBuffer(document.immutableCharSequence)

                    // The changes are taken to be registered in ascending, non-overlapping offset
                    // order: first and last bound the touched span, and applying them in reverse
                    // keeps earlier offsets valid.
                    val first = myChangesAccumulator!!.first().startOffset
                    val last = myChangesAccumulator!!.last().startOffset + myChangesAccumulator!!.last().oldLength

                    for (i in myChangesAccumulator!!.asReversed()) {
                        buffer.replace(i.startOffset, i.startOffset + i.oldLength, i.newText)
                    }

                    // Example: the changes (2, 1, "") and (5, 2, four spaces) give first 2, last 7
                    // and insertLength 1, so document range 2 until 7 becomes buffer range 2 until
                    // 8.
                    val insertLength = buffer.length - document.textLength
                    document.replaceString(first, last, buffer.subSequence(first, last + insertLength))
                }

                myChangesAccumulator = null
                myChangedIndents = null
                mySkipParensBack = null
            }
        }
}
