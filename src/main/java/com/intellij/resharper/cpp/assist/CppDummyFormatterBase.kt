package com.intellij.resharper.cpp.assist

import com.intellij.resharper.cpp.assist.CppTypingAssistUtil.isLikelyIdentifier
import com.intellij.resharper.cpp.assist.utils.BraceFormatStyle
import com.intellij.resharper.cpp.assist.utils.FormatterImplHelper
import com.intellij.resharper.cpp.assist.utils.getIndentStr
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.COLON
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.IDENTIFIER
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LBRACE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.LPAR
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.NEW_LINE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.QUEST
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RBRACE
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RBRACKET
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.RPAR
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion.SEMICOLON

/**
 * The token-level guesses of the line indenter: what a '{' or ':' belongs to, and the indents of
 * lines and of the declarations or statements that own a block. Each looksLike and check function
 * leaves the lexer where it was, unless it says otherwise.
 */
object CppDummyFormatterBase {
  data class CaseColon(val hasCaseBeforeThisCase: Boolean)

  data class BraceStyle(val braceStyle: BraceFormatStyle, val baseIndent: String, val outdent: Boolean)

  /**
   * The blanks that start the line holding offset, or the indent already given to that line in
   * deferred mode. Empty for a negative offset (no token).
   */
  fun getBaseIndentBeforeToken(context: CppDummyFormatterContext, offset: Int): String {
    if (offset < 0) return ""
    val document = context.document
    val line = document.getLineNumber(offset)
    context.tryGetLineIndent(line)?.let { return it }
    val text = document.immutableCharSequence
    val start = document.getLineStartOffset(line)
    var end = start
    while (end < text.length && (text[end] == ' ' || text[end] == '\t')) end++
    return text.subSequence(start, end).toString()
  }

  fun skipWhitespaceAndCommentsBackIfAny(lexer: CachingLexer) {
    if (lexer.tokenType.let { it != null && (isWhitespace(it) || isComment(it)) })
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
  }

  /**
   * Moves the lexer back to the '{' of the block holding the current token (the token itself if it
   * is a '{'), stepping over bracketed groups; to no token (start -1) at top level.
   */
  fun skipBackToLBrace(lexer: CachingLexer) {
    while (lexer.tokenType.let { it != null && it != LBRACE }) {
      if (lexer.tokenType == RBRACE || lexer.tokenType == RPAR || lexer.tokenType == RBRACKET)
        CppTypingAssistUtil.skipParensBack(lexer)
      else
        lexer.advance(-1)
    }
  }

  /**
   * The indent of the line where the declaration or statement holding the current token starts:
   * the walk back stops at ';', '{', '}' and the ':' of an access specifier, stepping over
   * bracketed groups.
   */
  fun getIndentOfTypeOfFunction(context: CppDummyFormatterContext, lexer: CachingLexer): CharSequence = lexer.withCurrentPosition {
    var start = lexer.tokenStart
    CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
    while (lexer.tokenType.let { it != null && it != SEMICOLON && it != LBRACE && it != RBRACE } && !isAccessSpecifierColon(lexer)) {
      start = lexer.tokenStart
      if (lexer.tokenType == RPAR || lexer.tokenType == RBRACKET) {
        CppTypingAssistUtil.skipParensBack(lexer)
        skipWhitespaceAndCommentsBackIfAny(lexer)
      } else {
        CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
      }
    }
    getBaseIndentBeforeToken(context, start)
  }

  private fun isAccessSpecifierColon(lexer: CachingLexer): Boolean = lexer.tokenType == COLON && lexer.withCurrentPosition {
    CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
    lexer.isWeakKeyword(CppWeakKeywords.ACCESS_SPECIFIERS)
  }

  /**
   * For the ':' at the lexer: non-null when it ends a case or default label. hasCaseBeforeThisCase
   * tells that another label follows, so this label comes before that case and gives it no indent.
   */
  fun looksLikeCaseColon(lexer: CachingLexer): CaseColon? = lexer.withCurrentPosition {
    val colon = lexer.currentPosition
    while (!lexer.isWeakKeyword(CppWeakKeywords.CASE) && !lexer.isWeakKeyword(CppWeakKeywords.DEFAULT)) {
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
      val type = lexer.tokenType
      if (type == null || type == SEMICOLON || type == LBRACE || type == RBRACE || type == COLON || type == QUEST) return null
    }
    lexer.restore(colon)
    CppTypingAssistUtil.skipWhitespacesAndCommentsForward(lexer)
    CaseColon(lexer.isWeakKeyword(CppWeakKeywords.CASE) || lexer.isWeakKeyword(CppWeakKeywords.DEFAULT))
  }

  /**
   * True when the token at the lexer ('{', or a ':' or ',' of a base clause) belongs to a class,
   * struct, union or enum head.
   */
  fun looksLikeClassBodyLBrace(lexer: CachingLexer, keywordsProvider: ICppWeakKeywordsProvider): Boolean = lexer.withCurrentPosition {
    do {
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
      val type = lexer.tokenType
      if (type == null || type == SEMICOLON || type == LBRACE || type == RBRACE || type == LPAR || type == RPAR) return false
    } while (!lexer.isWeakKeyword(CppWeakKeywords.CLASS_KEYWORDS))
    true
  }

  /**
   * The start of the namespace keyword when the '{' at the lexer opens a namespace body, else null.
   */
  fun looksLikeNamespaceLBrace(lexer: CachingLexer, keywordsProvider: ICppWeakKeywordsProvider): Int? = lexer.withCurrentPosition {
    do {
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
      if (lexer.tokenType == null) return null
    } while (!lexer.isWeakKeyword(CppWeakKeywords.NAMESPACE) && (lexer.tokenType == IDENTIFIER || lexer.tokenText == "::"))
    if (lexer.isWeakKeyword(CppWeakKeywords.NAMESPACE)) lexer.tokenStart else null
  }

  /**
   * The start of the function name (or the lambda's ']') when the '{' at the lexer opens the body of
   * a function or lambda, else null. Keyword specifiers after the parameters are stepped over.
   */
  fun looksLikeInvocableBodyLBrace(lexer: CachingLexer, keywordsProvider: ICppWeakKeywordsProvider): Int? = lexer.withCurrentPosition {
    do CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
    while (lexer.isWeakKeyword(keywordsProvider.allKnownKeywords))
    if (lexer.tokenType != RPAR) return null
    CppTypingAssistUtil.skipParensBack(lexer)
    skipWhitespaceAndCommentsBackIfAny(lexer)
    if (lexer.tokenType == RBRACKET || lexer.getTokenData().isLikelyIdentifier(keywordsProvider)) lexer.tokenStart else null
  }

  /**
   * The style of the '{' at the lexer, the indent its block is built on, and whether the block's
   * content gets no step of its own. With detectFromText the placement of the '{' (whose line is
   * indented by oldIndent) decides: at a line's end, under its header, or shifted (the block then
   * keeps the brace's indent, unless the options ask for NEXT_LINE_SHIFTED_2). Otherwise the options'
   * style applies, on the header's indent.
   */
  fun detectBraceStyle(context: CppDummyFormatterContext, lexer: CachingLexer, oldIndent: String, detectFromText: Boolean = true): BraceStyle {
    val ownerIndent = getIndentOfTypeOfFunction(context, lexer).toString()
    val optionsStyle = context.optionsProvider.otherBracesStyle
    if (!detectFromText) return BraceStyle(optionsStyle, ownerIndent, false)

    val firstOnLine = lexer.withCurrentPosition {
      CppTypingAssistUtil.skipWhitespacesBackwardUntilNewLine(lexer)
      lexer.tokenType == null || lexer.tokenType == NEW_LINE
    }
    return when {
      !firstOnLine -> BraceStyle(BraceFormatStyle.END_OF_LINE, ownerIndent, false)
      oldIndent.length <= ownerIndent.length -> BraceStyle(BraceFormatStyle.NEXT_LINE, oldIndent, false)
      optionsStyle == BraceFormatStyle.NEXT_LINE_SHIFTED_2 -> BraceStyle(optionsStyle, ownerIndent, false)
      else -> BraceStyle(BraceFormatStyle.NEXT_LINE_SHIFTED, oldIndent, true)
    }
  }

  /**
   * For a line that starts with an access specifier and its ':' inside a class body: the indent of
   * the class head, one step more if the options indent access specifiers. Else null.
   */
  fun checkIndentBeforeAccessSpecifier(context: CppDummyFormatterContext, lexer: CachingLexer): String? = lexer.withCurrentPosition {
    if (!lexer.isWeakKeyword(CppWeakKeywords.ACCESS_SPECIFIERS)) return null
    CppTypingAssistUtil.skipWhitespacesAndCommentsForward(lexer)
    if (lexer.tokenType != COLON) return null
    CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
    lexer.advance(-1)
    skipBackToLBrace(lexer)
    if (lexer.tokenType == null || !looksLikeClassBodyLBrace(lexer, context.keywordsProvider)) return null
    val indent = getIndentOfTypeOfFunction(context, lexer)
    if (context.optionsProvider.indentAccessSpecifiersFromClass) FormatterImplHelper.addIndent(indent, getIndentStr(context.formatterSettings))
    else indent.toString()
  }

  /**
   * True for a line that starts with a case or default label when the options don't indent labels
   * from their switch: the lexer is then left on the switch's '{', so that the switch gives the
   * indent. With indented labels the line is indented like any statement of the switch's block.
   */
  fun checkIndentBeforeCase(context: CppDummyFormatterContext, lexer: CachingLexer): Boolean {
    if (context.optionsProvider.indentCaseFromSwitch ||
        !lexer.isWeakKeyword(CppWeakKeywords.CASE) && !lexer.isWeakKeyword(CppWeakKeywords.DEFAULT)) return false
    lexer.advance(-1)
    skipBackToLBrace(lexer)
    return lexer.tokenType != null
  }
}
