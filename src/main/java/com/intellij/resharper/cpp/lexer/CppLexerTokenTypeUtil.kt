/*
 * Tells whether a token type is one of the three directive content types; a null type is never
 * one.
 */
package com.intellij.resharper.cpp.lexer

import com.intellij.psi.tree.IElementType

object CppLexerTokenTypeUtil {
    fun isDirectiveContent(tokenType: IElementType?): Boolean =
        tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT ||
            tokenType == CppLexerTokenNodeTypes.CODE_DIRECTIVE_CONTENT ||
            tokenType == CppLexerTokenNodeTypes.DIRECTIVE_CONTENT
}
