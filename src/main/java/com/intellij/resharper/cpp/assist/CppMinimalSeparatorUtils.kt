package com.intellij.resharper.cpp.assist

import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

/**
 * What must stand between two tokens written next to each other so they lex as before.
 */
enum class CppMinimalSeparator { NONE, SPACE }

object CppMinimalSeparatorUtils {
  private val WORD_TOKENS = setOf(CppLexerTokenNodeTypes.IDENTIFIER, CppLexerTokenNodeTypes.NUMERIC_LITERAL)

  /**
   * Two words (identifiers, keywords, numbers) would merge into one, and so would two operators
   * such as `+` `+` or `/` `/`.
   */
  private fun isMergingOperator(type: IElementType?) = type in CppLexerTokenNodeTypes.LEXER_BINARY_OPERATORS && type != CppLexerTokenNodeTypes.COMMA

  fun getMinimalSeparator(before: IElementType?, after: IElementType?): CppMinimalSeparator =
    if (before in WORD_TOKENS && after in WORD_TOKENS
        || isMergingOperator(before) && isMergingOperator(after)) CppMinimalSeparator.SPACE
    else CppMinimalSeparator.NONE
}
