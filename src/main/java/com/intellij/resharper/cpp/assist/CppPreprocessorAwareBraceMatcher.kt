package com.intellij.resharper.cpp.assist

import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

/**
 * Counts braces over the whole text, leaving out #else and #elif branches so that a brace written
 * once per branch counts once.
 */
object CppPreprocessorAwareBraceMatcher {
  /**
   * True when the text has more '{' than '}' once rBraceDelta is added to the count of '}', so the
   * '{' at the lexer needs a '}'. Backspace passes -1 to leave out the '}' right after the '{': if
   * the '{' then lacks one, that '}' is its pair. The lexer is restored.
   */
  fun shouldInsertRBrace(lexer: CachingLexer, rBraceDelta: Int): Boolean = lexer.withCurrentPosition {
    var balance = -rBraceDelta
    lexer.setCurrentToken(0)
    while (lexer.tokenType != null) {
      when (lexer.tokenType) {
        CppLexerTokenNodeTypes.LBRACE -> balance++
        CppLexerTokenNodeTypes.RBRACE -> balance--
        in CppLexerTokenNodeTypes.ELSE_DIRECTIVES -> {
          CppTypingAssistUtil.skipPPBlockForward(lexer)
          continue
        }
      }
      lexer.advance()
    }
    balance > 0
  }
}
