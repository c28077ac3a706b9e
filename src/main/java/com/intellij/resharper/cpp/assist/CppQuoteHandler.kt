package com.intellij.resharper.cpp.assist

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes
import com.intellij.resharper.cpp.lexer.CppTokenNodeTypeTraits

/**
 * Smart quote typing for C++ files: surrounds selections, steps over closing quotes, pairs quotes
 * and fills in the closing quote of an #include.
 */
object CppQuoteHandler {
    /**
     * Returns true only if the quote was inserted or the caret moved here. On false, the caller
     * leaves the character to default typing. All edits run in one "Smart Quote" command.
     */
    fun handleQuoteTyped(charTyped: Char, project: Project, editor: Editor): Boolean {
        val document = editor.document
        val caret = editor.caretModel

        var hasProcessed = false

        CommandProcessor.getInstance().executeCommand(project, {
            // Surround the selection with quotes if that is enabled
            if (TypingAssistOptionsProvider.getInstance(project).isSurroundTypingEnabled &&
                    CppBraceHandler.trySurroundSelection(charTyped, editor)) {
                hasProcessed = true
                return@executeCommand
            }

            val context = CppDummyFormatterContext(editor)
            val lexer = context.cachingLexer
            val chars = lexer.bufferSequence
            val charPos = editor.caretModel.offset

            val newNodeType = when (charTyped) {
                '"' -> CppLexerTokenNodeTypes.STRING_LITERAL
                else -> CppLexerTokenNodeTypes.CHARACTER_LITERAL
            }

            // Get the existing token at the cursor
            val token =
                    if (charPos >= 0 && lexer.findTokenAt(if (charPos == chars.length) charPos - 1 else charPos)) {
                        lexer.tokenType
                    }
                    else return@executeCommand

            // If we're in a \ escape sequence, just type the char and move forward
            val cursorPosition = caret.offset
            val charSequence = document.immutableCharSequence
            // An odd number of backslashes means the quote is escaped. It is typed as is, with no
            // pairing or stepping.
            if (isCursorAfterBackslash(cursorPosition, charSequence)) {
                document.insertString(charPos, charTyped.toString())
                caret.moveToOffset(charPos + 1)
                hasProcessed = true
                return@executeCommand
            }

            // Check for token at cursor, move forward if matches quote type
            if (charPos < document.textLength &&
                    chars[charPos] == charTyped &&
                    token == newNodeType) {
                // Also step over the closing quote of a user-defined literal, i.e. the one right before its suffix
                var isClosingQuote = true
                // If the caret is not on the token's last character, it may still be on the
                // closing quote of a user-defined literal. That holds when the caret sits just
                // before the suffix, e.g. "abc"_s.
                if (lexer.tokenEnd != charPos + 1) {
                    val text = lexer.tokenText
                    val userDefinedLiteralSuffixPosition = CppTokenNodeTypeTraits.getSuffixPositionIfUserDefinedCharacterLiteral(text)
                    if (userDefinedLiteralSuffixPosition == null ||
                            lexer.tokenStart + userDefinedLiteralSuffixPosition != charPos + 1)
                        isClosingQuote = false
                }
                // A caret on the opening quote never steps over it.
                if (isClosingQuote && lexer.tokenStart != charPos) {
                    caret.moveToOffset(charPos + 1)
                    hasProcessed = true
                    return@executeCommand
                }
            }

            // Maybe we have a #include "myfile.h", find the include directive string and count the quotes
            val include = isInsideIncludeDirective(lexer)
            if (newNodeType == CppLexerTokenNodeTypes.STRING_LITERAL && include != null) {
                // With 0 or 2 quotes a new pair is started. With 1 (or any odd count) this quote
                // closes the open one.
                val numQuotes = include.count { it == '\"' }

                when (numQuotes) {
                    0, 2 -> {
                        if (charPos < document.textLength &&
                                document.immutableCharSequence[charPos] == '\"') {
                            // Already have a trailing ", just move forward
                            caret.moveToOffset(charPos + 1)
                        } else {
                            // Insert an additional " and move forward
                            document.insertString(charPos, "\"")
                            caret.moveToOffset(charPos + 1)

                            // Re-lex, grab the contents of the include and check for "
                            val updatedLexer = context.cachingLexer
                            updatedLexer.findTokenAt(charPos)

                            val updatedInclude = isInsideIncludeDirective(updatedLexer)
                            // Only a lone quote in the directive gets a closing quote added after
                            // it, leaving the caret between the two.
                            if (updatedInclude != null && updatedInclude.trim() == "\"") {
                                insertCharAndMoveCaret(editor, charTyped, charPos + 1)
                            }
                        }
                    }

                    else -> {
                        // Just type the " and move along
                        document.insertString(charPos, charTyped.toString())
                        caret.moveToOffset(charPos + 1)
                    }
                }

                hasProcessed = true
            } else if (token == null || isStopperTokenForStringLiteral(token)) {
                // The item under the caret is a stopper (or null)
                // If we are UDLiteral, we need to move back a character and check for number literal
                if (newNodeType == CppLexerTokenNodeTypes.CHARACTER_LITERAL) {
                    // A ' right after a number is a C++14 digit separator such as 1'000, so no
                    // pair is inserted.
                    lexer.advance(-1)
                    if (lexer.tokenType == CppLexerTokenNodeTypes.NUMERIC_LITERAL) {
                        // Preceded by a number literal, don't handle the char
                        return@executeCommand
                    }
                    // Return to the token at the caret.
                    lexer.advance(1)
                }

                // Skip whitespace to avoid surrounding, for example, "hello"=>""hello""
                while (lexer.tokenType?.let { isWhitespace(it) } == true) {
                    lexer.advance()
                }

                // If we have at least two characters (with one of them an internal, then we are fully surrounded by a matching quote
                if (lexer.tokenType == newNodeType &&
                        lexer.tokenEnd > lexer.tokenStart + 1 &&
                        document.immutableCharSequence[lexer.tokenStart] == charTyped &&
                        document.immutableCharSequence[lexer.tokenEnd - 1] == charTyped &&
                        hasClosingQuoteOnLine(editor, lexer, charTyped, newNodeType, charPos)) {
                    // Leave the char to the default handling
                    return@executeCommand
                }

                // Insert the quote type and move forward
                document.insertString(charPos, charTyped.toString())
                caret.moveToOffset(charPos + 1)

                // Check the token under the caret. If we are broken, we may want to insert a closing char
                // The inserted quote is at caretOffset - 1
                val updatedLexer = context.cachingLexer
                val caretOffset = caret.offset
                updatedLexer.findTokenAt(caretOffset - 1)

                // Handle when we are in a broken token that doesn't already have a closing "
                if (updatedLexer.tokenType == CppLexerTokenNodeTypes.UNKNOWN_TOKEN ||
                        hasClosingQuoteOnLine(editor, updatedLexer, charTyped, newNodeType, caretOffset)) {
                    // The closing quote goes at the caret and the caret stays in front of it,
                    // between the pair.
                    insertCharAndMoveCaret(editor, charTyped, caretOffset)
                }

                hasProcessed = true
            } else {
                document.insertString(charPos, charTyped.toString())
                caret.moveToOffset(charPos + 1)
                hasProcessed = true
            }
        }, "Smart Quote", null)

        return hasProcessed
    }

    /**
     * Returns the #include content text if the current token is that content, or the newline right
     * after it when the caret is at the line end. Returns null otherwise. The lexer position is
     * left as it was.
     */
    private fun isInsideIncludeDirective(lexer: CachingLexer): String? {
        if (lexer.tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT) {
            return lexer.tokenText
        }

        if (lexer.tokenType == CppLexerTokenNodeTypes.NEW_LINE) {
            val position = lexer.currentPosition
            try {
                lexer.advance(-1)
                if (lexer.tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT) {
                    return lexer.tokenText
                }
            } finally {
                // Restore so the caller's lexer is not moved.
                lexer.restore(position)
            }
        }

        return null
    }

    /// <summary>
    /// Inserts the typed character at charPos and places the caret in front of it
    /// </summary>
    internal fun insertCharAndMoveCaret(editor: Editor, charTyped: Char, charPos: Int) {
        // A negative offset inserts nothing.
        if (charPos >= 0) {
            editor.document.insertString(charPos, charTyped.toString())
            editor.caretModel.moveToOffset(charPos)
        }
    }

    // True if an odd number of backslashes directly precede charPos
    fun isCursorAfterBackslash(charPos: Int, buffer: CharSequence): Boolean {
        // Examples: 1 backslash before charPos gives charPos - index = 2 (escaped). 2 backslashes
        // give 3 (not escaped). None gives 1.
        var index = charPos - 1
        while (index >= 0 && buffer[index] == '\\') {
            index--
        }
        return (charPos - index) % 2 == 0
    }

    /// <summary>
    /// Checks whether the rest of the current line, starting at the lexer's token, contains a token of charType
    /// that isn't closed
    /// </summary>
    internal fun hasClosingQuoteOnLine(editor: Editor, lexer: CachingLexer, charTyped: Char, charType: IElementType, charPos: Int): Boolean {
        val logicalPosition = editor.offsetToLogicalPosition(charPos)

        val document = editor.document
        // Offset of the line's last character. For an empty first line this is -1, and the result
        // is false.
        val offsetOfEndOfLine = document.getLineEndOffset(logicalPosition.line) - 1
        if (offsetOfEndOfLine < 0)
            return false

        while (lexer.tokenType != null) {
            if (lexer.tokenType == charType) {
                // The token doesn't end with the quote, or consists only of a prefix and the opening quote
                if (document.immutableCharSequence[lexer.tokenEnd - 1] != charTyped ||
                        isValidStringPrefix(document.immutableCharSequence.subSequence(lexer.tokenStart, lexer.tokenEnd - 1))) {
                    return true
                }
            }

            // Tokens that run past the line's end are not searched further.
            if (lexer.tokenEnd > offsetOfEndOfLine)
                return false

            lexer.advance()
        }

        return false
    }

    private fun isValidStringPrefix(sequence: CharSequence): Boolean {
        val prefix = sequence.toString()
        return prefix == "" || prefix == "u8" || prefix == "u" || prefix == "U" || prefix == "L"
    }

    /**
     * Tokens after which a typed quote starts a new literal rather than extending the current
     * token.
     */
    private fun isStopperTokenForStringLiteral(tokenType: IElementType?): Boolean {
        return tokenType == null ||
                isWhitespace(tokenType) ||
                isComment(tokenType) ||
                tokenType == CppLexerTokenNodeTypes.SEMICOLON ||
                tokenType == CppLexerTokenNodeTypes.COMMA ||
                tokenType == CppLexerTokenNodeTypes.RBRACKET ||
                tokenType == CppLexerTokenNodeTypes.RBRACE ||
                tokenType == CppLexerTokenNodeTypes.RPAR ||
                tokenType == CppLexerTokenNodeTypes.STRING_LITERAL ||
                tokenType == CppLexerTokenNodeTypes.CHARACTER_LITERAL
    }
}
