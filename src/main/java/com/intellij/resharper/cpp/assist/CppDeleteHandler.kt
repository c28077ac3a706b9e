/*
 * Implements smart backspace for C++ editing. When the caret sits just after an opening quote,
 * bracket, brace, parenthesis or angle bracket, backspace can delete that opener together with its
 * closer. handleBackspacePressed first tries brace unindenting. Then, inside an undoable command,
 * it lexes the whole document with a fresh CachingLexer from CppDummyFormatterContext. It checks
 * whether the token at the caret is a literal, include-directive content or a closing token.
 * deletePairAtCaret removes a quote pair, and shouldDeleteGt decides the angle-bracket case
 * without moving the caller's lexer.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.resharper.cpp.assist.CppTypingAssistUtil.canRequireTemplateArguments
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

object CppDeleteHandler {

    /**
     * Returns true when the key press was handled here; the command lambda sets result because
     * executeCommand passes no value back.
     */
    fun handleBackspacePressed(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        if (CppBraceHandler.handleUnindentOnBackspace(editor, caret)) {
            return true
        }
        val project = editor.project

        var result = false

        CommandProcessor.getInstance().executeCommand(project, {
            val doc = editor.document
            var caretOffset = caret.offset
            // Offset 0 has no character to delete, and a caret at the very end of the document has
            // no closer after it, so both cases return false, as does any active selection.
            val ch = if (caretOffset > 0 && caretOffset < doc.textLength) {
                if (editor.selectionModel.hasSelection()) {
                    result = false
                    return@executeCommand
                }
                doc.immutableCharSequence[caretOffset - 1]
            } else {
                result = false
                return@executeCommand
            }

            // Only openers and quotes qualify; for any other character before the caret, false is
            // returned before any lexing is done.
            if (ch != '\"' && ch != '\'' && ch != '(' && ch != '[' && ch != '{' && ch != '<') {
                result = false
                return@executeCommand
            }

            val dummyContext = CppDummyFormatterContext(editor)
            val lexer = dummyContext.cachingLexer
            if (!lexer.findTokenAt(caretOffset)) {
                result = false
                return@executeCommand
            }

            val next = if (doc.textLength > caretOffset) doc.immutableCharSequence[caretOffset] else '\u0000'
            if (lexer.tokenType == CppLexerTokenNodeTypes.STRING_LITERAL || lexer.tokenType == CppLexerTokenNodeTypes.CHARACTER_LITERAL) {
                // Example: for a literal "" starting at offset 10, the token ends at 12, so a
                // caret at 11 is tokenEnd - 1, and ch and next are both the quote.
                if (caretOffset == lexer.tokenEnd - 1 && ch == next) {
                    // in this case cursor is 1) after left quote, 2) before right quote and 3) the left quote is not escaped
                    val charsSequence = doc.charsSequence
                    if (!CppQuoteHandler.isCursorAfterBackslash(caretOffset - 1, charsSequence)) {
                        deletePairAtCaret(doc, caret, caretOffset)
                        result = true
                        return@executeCommand
                    }
                }
                result = false
                return@executeCommand
            }
            // include directive case: caret between "" or between <>
            if (ch == '"' && lexer.tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT) {
                // The pair is removed only when these two quotes are the only ones in the include
                // content, as in an empty #include "".
                if (next == '"' && lexer.tokenText!!.count { it == '"' } == 2) {
                    deletePairAtCaret(doc, caret, caretOffset)
                    result = true
                    return@executeCommand
                }
                result = false
                return@executeCommand
            } else if (ch == '<' && lexer.tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT) {
                // The counts of < and > in the include content must be equal, so that the > after
                // the caret closes this < and no other.
                if (next == '>' && lexer.tokenText!!.count { it == '<' } == lexer.tokenText!!.count { it == '>' }) {
                    deletePairAtCaret(doc, caret, caretOffset)
                    result = true
                    return@executeCommand
                }
                result = false
                return@executeCommand
            }

            // From here the caret must be at the start of the closing token, which makes the token
            // before it the opener just left of the caret.
            if (lexer.tokenStart != caretOffset) {
                result = false
                return@executeCommand
            }

            val currentTokenId = lexer.tokenType
            // Moves the lexer onto the opener token, which is the position that shouldDeleteGt and
            // the brace and bracket checks below are called with.
            lexer.advance(-1)
            val previousTokenId = lexer.tokenType
            if ((previousTokenId == CppLexerTokenNodeTypes.LBRACE && currentTokenId == CppLexerTokenNodeTypes.RBRACE)
                    || (previousTokenId == CppLexerTokenNodeTypes.LBRACKET && currentTokenId == CppLexerTokenNodeTypes.RBRACKET)
                    || (previousTokenId == CppLexerTokenNodeTypes.LPAR && currentTokenId == CppLexerTokenNodeTypes.RPAR)
                    || (previousTokenId == CppLexerTokenNodeTypes.LT && currentTokenId == CppLexerTokenNodeTypes.GT)) {

                // The caret moves onto the opener first, so deleteString starts there; with a pair
                // both characters go, otherwise only the opener does.
                caret.moveToOffset(--caretOffset)
                val isPair = if (previousTokenId == CppLexerTokenNodeTypes.LT) {
                    shouldDeleteGt(lexer, dummyContext.keywordsProvider)
                } else if (previousTokenId == CppLexerTokenNodeTypes.LBRACE) {
                    CppPreprocessorAwareBraceMatcher.shouldInsertRBrace(lexer, -1)
                } else {
                    CppBracketMatcher.hasMatchingRBracket(previousTokenId, lexer) != null
                }
                doc.deleteString(caretOffset, caretOffset + if (isPair) 2 else 1)
                result = true
                return@executeCommand
            }
        }, "Smart Backspace", null)
        return result
    }

    /**
     * charPos is the caret between the two characters; e.g. for the text () with charPos 1, the
     * caret moves to 0 and range 0 until 2 is deleted.
     */
    internal fun deletePairAtCaret(document: Document, caret: Caret, charPos: Int) {
        caret.moveToOffset(charPos - 1, false)
        document.deleteString(charPos - 1, charPos + 1)
    }

    // lexer is on the lt token
    fun shouldDeleteGt(lexer: CachingLexer, keywordsProvider: ICppWeakKeywordsProvider): Boolean {
        // Each phase restores the lexer in finally, so the caller's lexer stays on the < token
        // whatever is returned.
        var currentPosition = lexer.currentPosition
        try {
            lexer.advance(1)
            CppTypingAssistUtil.skipWhitespacesForwardUntilNewLine(lexer)
            // Anything other than a newline or end of input (a null token type) after the < means
            // text follows it on the line, so false is returned.
            if (lexer.tokenType != CppLexerTokenNodeTypes.NEW_LINE && lexer.tokenType != null) {
                return false
            }
        } finally {
            lexer.restore(currentPosition)
        }

        currentPosition = lexer.currentPosition
        try {
            // True only when the token reached by skipping whitespace and comments backward from
            // the < can take template arguments under the given keyword provider.
            CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
            if (lexer.getTokenData().canRequireTemplateArguments(keywordsProvider)) {
                return true
            }
        } finally {
            lexer.restore(currentPosition)
        }

        return false
    }
}
