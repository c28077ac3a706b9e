package com.intellij.resharper.cpp.assist

import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.assist.utils.BracketMatcher
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

/**
 * Matches '<' with '>' of template arguments, which can hold parenthesised and bracketed parts but
 * never reach past a ';', '{' or '}'.
 */
class CppTemplateBracketMatcher : BracketMatcher(arrayOf(
  CppLexerTokenNodeTypes.LT to CppLexerTokenNodeTypes.GT,
  CppLexerTokenNodeTypes.LBRACKET to CppLexerTokenNodeTypes.RBRACKET,
  CppLexerTokenNodeTypes.LPAR to CppLexerTokenNodeTypes.RPAR)) {
  override fun isStopper(type: IElementType): Boolean =
    type == CppLexerTokenNodeTypes.SEMICOLON || type == CppLexerTokenNodeTypes.LBRACE || type == CppLexerTokenNodeTypes.RBRACE
}
