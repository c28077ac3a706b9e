/*
 * Splits C++ text into tokens one advance at a time. Whitespace, newlines and comments become
 * tokens of their own, and a character that matches nothing becomes a one-character UNKNOWN_TOKEN.
 * A '#' at a line start yields a directive token and sets nextState, which turns the rest of that
 * line into a single content token of the kind the directive selects. Positions store the token
 * start and its state, and restore re-lexes from there, so the directive context survives a
 * restore.
 */
package com.intellij.resharper.cpp.lexer

import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerPosition
import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion as T

/**
 * Lexer over C++ text; it lexes any text without failing. The state is non-zero between a
 * directive keyword and its content token, and tells which content follows.
 */
class CppLexer : Lexer() {
    private var buffer: CharSequence = ""
    private var endOffset = 0
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenType: IElementType? = null
    /**
     * state belongs to the current token; nextState is the state the next token starts in, set by
     * lexDirective and cleared by each advance.
     */
    private var state = 0
    private var nextState = 0

    private class Position(override val offset: Int, override val state: Int) : LexerPosition

    /**
     * tokenEnd starts at startOffset, so the advance call lexes the first token from there.
     */
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.endOffset = endOffset
        tokenEnd = startOffset
        nextState = initialState
        advance()
    }

    override fun getState(): Int = state
    override fun getTokenType(): IElementType? = tokenType
    override fun getTokenStart(): Int = tokenStart
    override fun getTokenEnd(): Int = tokenEnd
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = endOffset
    override fun getCurrentPosition(): LexerPosition = Position(tokenStart, state)

    /**
     * tokenEnd takes the saved start, so advance lexes the saved token again with the saved state
     * as its state.
     */
    override fun restore(position: LexerPosition) {
        tokenEnd = position.offset
        nextState = position.state
        advance()
    }

    override fun advance() {
        tokenStart = tokenEnd
        state = nextState
        nextState = 0
        if (tokenStart >= endOffset) {
            tokenType = null
            return
        }
        // In a directive state the rest of the line, continuations included, becomes one content
        // token typed by CONTENT_TYPES[state - 1]; if nothing is left on the line, normal lexing
        // runs.
        if (state != 0) {
            val end = lineEnd(tokenStart, continuations = true)
            if (end > tokenStart) {
                tokenType = CONTENT_TYPES[state - 1]
                tokenEnd = end
                return
            }
        }
        tokenType = lexToken()
    }

    private fun at(offset: Int): Char = if (offset < endOffset) buffer[offset] else '\u0000'

    /**
     * When continuations is set, a backslash right before '\n' keeps the line going; the result is
     * the offset of the ending '\n' or endOffset.
     */
    private fun lineEnd(from: Int, continuations: Boolean): Int {
        var i = from
        while (i < endOffset && buffer[i] != '\n') {
            i += if (continuations && buffer[i] == '\\' && at(i + 1) == '\n') 2 else 1
        }
        return i
    }

    private fun skipWhile(from: Int, predicate: (Char) -> Boolean): Int {
        var i = from
        while (i < endOffset && predicate(buffer[i])) i++
        return i
    }

    private fun lexToken(): IElementType {
        val c = buffer[tokenStart]
        val next = at(tokenStart + 1)
        when {
            c == '\n' -> { tokenEnd = tokenStart + 1; return T.NEW_LINE }
            isBlank(c) -> { tokenEnd = skipWhile(tokenStart, ::isBlank); return T.WHITESPACE }
            c == '/' && next == '/' -> { tokenEnd = lineEnd(tokenStart, continuations = false); return T.END_OF_LINE_COMMENT }
            c == '/' && next == '*' -> {
                val close = buffer.indexOf("*/", tokenStart + 2)
                tokenEnd = if (close < 0 || close + 2 > endOffset) endOffset else close + 2
                return T.BLOCK_COMMENT
            }
            c == '#' && isLineStart(tokenStart) -> return lexDirective()
            c.isDigit() || c == '.' && next.isDigit() -> { tokenEnd = numberEnd(); return T.NUMERIC_LITERAL }
            c == '"' || c == '\'' -> return lexLiteral(tokenStart)
            isIdentifierStart(c) -> {
                tokenEnd = skipWhile(tokenStart, ::isIdentifierPart)
                val quote = at(tokenEnd)
                // Only the prefixes u8, u, U and L join a following quote, so u8"x" is one
                // STRING_LITERAL token that starts at the u.
                if ((quote == '"' || quote == '\'') && buffer.subSequence(tokenStart, tokenEnd).toString() in LITERAL_PREFIXES) {
                    return lexLiteral(tokenEnd)
                }
                return T.IDENTIFIER
            }
        }
        // Longer operators are tried first, so a three-character operator wins over its
        // two-character prefix; with no match the token is one character of UNKNOWN_TOKEN.
        val operator = OPERATORS_LONGEST_FIRST.firstOrNull { op ->
            tokenStart + op.length <= endOffset && op.indices.all { buffer[tokenStart + it] == op[it] }
        }
        tokenEnd = tokenStart + (operator?.length ?: 1)
        return if (operator != null) T.OPERATORS.getValue(operator) else T.UNKNOWN_TOKEN
    }

    /**
     * Only blanks may stand between the '#' and the previous newline or the buffer start.
     */
    private fun isLineStart(offset: Int): Boolean {
        var i = offset - 1
        while (i >= 0 && isBlank(buffer[i])) i--
        return i < 0 || buffer[i] == '\n'
    }

    private fun lexDirective(): IElementType {
        val wordStart = skipWhile(tokenStart + 1, ::isBlank)
        val wordEnd = skipWhile(wordStart, ::isIdentifierPart)
        val type = T.DIRECTIVE_TYPES[buffer.subSequence(wordStart, wordEnd).toString()]
        // For an unknown word the token is just the '#', typed by the fallback entry of
        // DIRECTIVE_TYPES; the rest of the line then becomes content under the state that entry
        // selects.
        tokenEnd = if (type != null) wordEnd else tokenStart + 1
        val directive = type ?: T.DIRECTIVE_TYPES.getValue("")
        nextState = when (directive) {
            in T.INCLUDE_DIRECTIVES -> 1
            in T.CODE_DIRECTIVES -> 2
            else -> 3
        }
        return directive
    }

    /**
     * A digit separator counts only before an identifier character, and a sign only after e, E, p
     * or P: 1e+5 is one literal, while 1+2 stops before the '+'.
     */
    private fun numberEnd(): Int {
        var i = tokenStart + 1
        while (i < endOffset) {
            val c = buffer[i]
            i += when {
                isIdentifierPart(c) || c == '.' -> 1
                c == '\'' && isIdentifierPart(at(i + 1)) -> 2
                (c == '+' || c == '-') && buffer[i - 1] in "eEpP" -> 1
                else -> return i
            }
        }
        return endOffset
    }

    /** A string or character literal whose quote is at [quoteOffset]; unterminated, it runs to the line end. */
    private fun lexLiteral(quoteOffset: Int): IElementType {
        val quote = buffer[quoteOffset]
        var i = quoteOffset + 1
        while (i < endOffset && buffer[i] != '\n') {
            val c = buffer[i++]
            // A backslash skips the next character, so an escaped quote does not close the
            // literal; minOf keeps i within endOffset.
            if (c == '\\') i = minOf(i + 1, endOffset)
            else if (c == quote) {
                // An identifier right after the closing quote, as in "abc"_s, joins the literal as
                // its suffix.
                if (isIdentifierStart(at(i))) i = skipWhile(i, ::isIdentifierPart)
                break
            }
        }
        tokenEnd = i
        return if (quote == '"') T.STRING_LITERAL else T.CHARACTER_LITERAL
    }

    companion object {
        private val CONTENT_TYPES = listOf(T.INCLUDE_DIRECTIVE_CONTENT, T.CODE_DIRECTIVE_CONTENT, T.DIRECTIVE_CONTENT)
        private val LITERAL_PREFIXES = setOf("u8", "u", "U", "L")
        private val OPERATORS_LONGEST_FIRST = T.OPERATORS.keys.sortedByDescending { it.length }

        /**
         * '\n' is not blank, because it is lexed as its own NEW_LINE token.
         */
        private fun isBlank(c: Char): Boolean = c == ' ' || c == '\t' || c == '\r' || c == '\u000B' || c == '\u000C'
        private fun isIdentifierStart(c: Char): Boolean = c == '_' || c == '$' || c.isLetter()
        internal fun isIdentifierPart(c: Char): Boolean = isIdentifierStart(c) || c.isDigit()
    }
}
