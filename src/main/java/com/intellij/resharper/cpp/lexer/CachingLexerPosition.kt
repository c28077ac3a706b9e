package com.intellij.resharper.cpp.lexer

import com.intellij.lexer.LexerPosition

/**
 * A position of [CachingLexer]: the index of the cached token, stored as the offset.
 */
class CachingLexerPosition(override val offset: Int) : LexerPosition {
    override val state: Int
        get() = 0
}
