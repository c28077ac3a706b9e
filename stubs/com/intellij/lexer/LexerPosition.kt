// Stand-in for the host IDE's lexer position: where a lexer stood, to restore it later.
package com.intellij.lexer

interface LexerPosition {
    val offset: Int
    val state: Int
}
