/*
 * Moves a CachingLexer over C++ tokens for typing assistance: skipping whitespace, comments and
 * preprocessor lines, finding the brace that matches the current one, and stepping over balanced
 * bracket pairs and #if blocks. Every skip goes through skipTokensUntil, which advances at least
 * one token per call, so callers put the lexer on the starting token first. Direction is 1 for
 * forward and -1 for backward. Only findMatchingBrace restores the lexer; the skips leave it where
 * they stop, or on a null token at the end of text.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.lexer.LexerPosition
import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.DIRECTIVES
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.ELIF_DIRECTIVES
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.ELSE_DIRECTIVES
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.GT
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.IDENTIFIER
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.IF_DIRECTIVES
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LBRACE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LBRACKET
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LPAR
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LT
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.NEW_LINE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RBRACE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RBRACKET
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RPAR
import com.intellij.resharper.cpp.lexer.CppLexerTokenTypeUtil

object CppTypingAssistUtil {
  fun skipWhitespacesForwardUntilNewLine(lexer: CachingLexer) = skipWhitespacesUntilEndOfLine(lexer, 1)

  fun skipWhitespacesBackwardUntilNewLine(lexer: CachingLexer) = skipWhitespacesUntilEndOfLine(lexer, -1)

  fun skipWhitespacesForward(lexer: CachingLexer) = skipTokens(lexer, 1)

  fun skipWhitespacesAndCommentsForward(lexer: CachingLexer) = skipTokensUntil(lexer, 1, true, null)

  fun skipWhitespacesBack(lexer: CachingLexer) = skipTokens(lexer, -1)

  fun skipWhitespacesAndCommentsBack(lexer: CachingLexer) = skipTokensUntil(lexer, -1, true, null)

  fun skipWhitespacesUntilEndOfLine(lexer: CachingLexer, direction: Int) =
    skipTokensUntil(lexer, direction, false, NEW_LINE)

  private fun skipTokens(lexer: CachingLexer, direction: Int) = skipTokensUntil(lexer, direction, false, null)

  /**
   * Stops on stopToken, on the first token that is not whitespace (with skipComment, also not a
   * comment or directive token), or when the token type is null at either end of the text.
   */
  private fun skipTokensUntil(lexer: CachingLexer, direction: Int, skipComment: Boolean, stopToken: IElementType?) {
    while (true) {
      lexer.advance(direction)
      val type = lexer.tokenType ?: return

      // Checked before the whitespace test, so a line-limited skip halts on NEW_LINE.
      if (type == stopToken)
        return

      if (!isWhitespace(type) && (!skipComment || !(isComment(type) || DIRECTIVES.contains(type) || CppLexerTokenTypeUtil.isDirectiveContent(type))))
        return
    }
  }

  fun findMatchingRBrace(lexer: CachingLexer): Int? = findMatchingBrace(lexer, 1)

  fun findMatchingLBrace(lexer: CachingLexer): Int? = findMatchingBrace(lexer, -1)

  // the lexer position is restored afterwards
  private fun findMatchingBrace(lexer: CachingLexer, direction: Int): Int? {
    // Steps off the starting brace so it is not counted.
    lexer.advance(direction)

    // Starts at 1 forward and -1 backward; '{' adds one and '}' subtracts one, so a match brings
    // it to 0. Backward from the last '}' in '{ {} }': '}' gives -2, '{' gives -1, the outer '{'
    // gives 0 and its offset is returned.
    var level = direction
    val position: LexerPosition = lexer.currentPosition

    try {
      while (true) {
        val type = lexer.tokenType ?: break

        // Skipping the rest of the conditional block keeps braces in #else branches out of the
        // count. The skip ends on the next token to examine, so the loop goes on without advancing.
        if (ELSE_DIRECTIVES.contains(type)) {
          if (direction == -1)
            skipPPBlockBack(lexer)
          else
            skipPPBlockForward(lexer)
          continue
        }

        if (type == LBRACE && ++level == 0) {
          return lexer.tokenStart
        }

        if (type == RBRACE && --level == 0) {
          return lexer.tokenStart
        }

        lexer.advance(direction)
      }
    }
    finally {
      // Runs on every exit, including the returns inside the loop.
      lexer.restore(position)
    }

    return null
  }

  /**
   * Call with the lexer on an opening or #else directive; nested #if lines raise the level and
   * each #endif lowers it, ending on the token after the closing #endif. Elif directives never
   * open a level.
   */
  fun skipPPBlockForward(lexer: CachingLexer) {
    var level = 1

    skipWhitespacesForward(lexer)
    while (level != 0 && lexer.tokenType != null) {
      if (lexer.tokenType == CppLexerTokenNodeTypes.ENDIF_DIRECTIVE) level--
      else if (!ELIF_DIRECTIVES.contains(lexer.tokenType) && IF_DIRECTIVES.contains(lexer.tokenType)) level++
      skipWhitespacesForward(lexer)
    }
  }

  /**
   * Mirror of skipPPBlockForward: #endif raises the level, #if lowers it, and the lexer ends on
   * the token before the opening #if.
   */
  fun skipPPBlockBack(lexer: CachingLexer) {
    var level = 1

    skipWhitespacesBack(lexer)
    while (level != 0 && lexer.tokenType != null) {
      if (lexer.tokenType == CppLexerTokenNodeTypes.ENDIF_DIRECTIVE) level++
      else if (!ELIF_DIRECTIVES.contains(lexer.tokenType) && IF_DIRECTIVES.contains(lexer.tokenType)) level--
      skipWhitespacesBack(lexer)
    }
  }

  /**
   * Maps the closing token under the lexer to its opener; any other token throws.
   */
  fun skipParensBack(lexer: CachingLexer) {
    val tokenType = lexer.tokenType
    val type = when (tokenType) {
      RPAR -> LPAR
      RBRACE -> LBRACE
      RBRACKET -> LBRACKET
      GT -> LT
      else -> throw IllegalStateException("Must be RPAR: $tokenType")
    }

    skipParensBack(lexer, type, tokenType!!, 1)
  }

  /**
   * parensCount is how many openers still need matching. From ')' in 'f(a)': 'a' leaves level 1,
   * '(' drops it to 0, and one more step leaves the lexer on 'f'.
   */
  fun skipParensBack(lexer: CachingLexer, lpar: IElementType, rpar: IElementType, parensCount: Int) {
    var level = parensCount

    skipWhitespacesBack(lexer)
    while (level != 0 && lexer.tokenType != null) {
      when (lexer.tokenType) {
        rpar -> level++
        lpar -> level--
        else -> {
        }
      }
      skipWhitespacesBack(lexer)
    }
  }

  fun skipParensForward(lexer: CachingLexer) {
    val type = lexer.tokenType
    val rpar = when (type) {
      LPAR -> RPAR
      LBRACE -> RBRACE
      LBRACKET -> RBRACKET
      LT -> GT
      else -> throw AssertionError("Must be LPAR: ${lexer.tokenType}")
    }

    skipNestedParens(lexer, type, rpar, 1)
  }

  /**
   * Ends on the token after the closer that brings the level to 0, or on a null token.
   */
  private fun skipNestedParens(lexer: CachingLexer, lpar: IElementType?, rpar: IElementType, parensCount: Int) {
    var level = parensCount

    skipWhitespacesForward(lexer)
    while (level != 0 && lexer.tokenType != null) {
      if (lexer.tokenType == lpar) level++
      else if (lexer.tokenType == rpar) level--
      skipWhitespacesForward(lexer)
    }
  }

  /**
   * True for a weak keyword that always takes template arguments, or an identifier the provider
   * does not know as a keyword.
   */
  fun CppTokenData.canRequireTemplateArguments(keywordsProvider: ICppWeakKeywordsProvider): Boolean {
    return isWeakKeyword(CppWeakKeywords.DEFINITELY_WITH_TEMPLATE_ARGUMENTS_KEYWORDS)
           || isLikelyIdentifier(keywordsProvider)
  }

  fun CppTokenData.isLikelyIdentifier(keywordsProvider: ICppWeakKeywordsProvider): Boolean {
    return tokenType == IDENTIFIER &&
           !isWeakKeyword(keywordsProvider.allKnownKeywords)
  }
}
