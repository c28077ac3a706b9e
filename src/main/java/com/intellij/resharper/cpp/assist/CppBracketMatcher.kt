/*
 * Matches C++ braces, brackets and parentheses, and provides a backward lexer scan that checks
 * whether an opening token has a matching closing bracket, using the template matcher for angle
 * brackets. The scan moves the caching lexer and leaves it at the last recorded position.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.lexer.LexerPosition
import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.assist.utils.BracketMatcher
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

class CppBracketMatcher : BracketMatcher(arrayOf(
  CppLexerTokenNodeTypes.LBRACE to CppLexerTokenNodeTypes.RBRACE,
  CppLexerTokenNodeTypes.LBRACKET to CppLexerTokenNodeTypes.RBRACKET,
  CppLexerTokenNodeTypes.LPAR to CppLexerTokenNodeTypes.RPAR)) {
  companion object {
    fun hasMatchingRBracket(tt: IElementType?, lexer: CachingLexer): Int? {
      val bracketMatcher: BracketMatcher = if (tt == CppLexerTokenNodeTypes.LT) CppTemplateBracketMatcher() else CppBracketMatcher()
      // backup current token start position
      var offsetBackup = lexer.currentPosition
      var currentTokenOffset: LexerPosition? = null
      // holds nesting level for curly braces
      var braceLevel = 0
      // The lexer must be positioned on a token when this is called; the walk goes backward from
      // there.
      var type = lexer.tokenType!!
      while (true) {
        if (type == CppLexerTokenNodeTypes.RBRACE)
          braceLevel++
        else if (type == CppLexerTokenNodeTypes.LBRACE) {
          if (braceLevel != 0) {
            braceLevel--
          }
          else {
            // An unmatched opening brace marks the start of the enclosing block, so the scan goes
            // no further back.
            break
          }
        }

        // try to remember the first appearance of tt
        if (type == tt && currentTokenOffset == null) {
          currentTokenOffset = lexer.currentPosition
        }

        // remember where tt appears with an empty bracket stack
        if (type == tt && bracketMatcher.isStackEmpty) {
          offsetBackup = lexer.currentPosition
        }
        else if (!bracketMatcher.proceedStack(type)) {
          // stop if the bracket stack rejects the token
          break
        }

        lexer.advance(-1)
        type = lexer.tokenType ?: break
      }
      lexer.restore(offsetBackup)
      // The first attempt starts from the furthest-back tt seen with an empty stack, or from the
      // start position if there was none. Only if that attempt succeeds is the result taken from
      // the tt nearest the start.
      val result = if (bracketMatcher.findMatchingBracket(lexer) != null) {
        lexer.restore(currentTokenOffset!!)
        bracketMatcher.findMatchingBracket(lexer)
      }
      else {
        null
      }
      lexer.restore(offsetBackup)
      return result
    }
  }
}
