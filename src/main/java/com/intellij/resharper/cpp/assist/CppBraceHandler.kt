/*
 * Implements C++ smart-typing behaviour: stepping over a typed closing bracket, auto-closing a
 * template or include '<', wrapping a selection in a bracket pair, computing the indent for a new
 * line on Enter, and pulling a line back on Backspace. Each entry point builds a
 * CppDummyFormatterContext from the editor and uses its shared caching lexer. The lexer is placed
 * with findTokenAt and then walked backward token by token; helpers that only look around save
 * currentPosition and restore it in finally blocks or with withCurrentPosition. formatLineIndent
 * classifies the tokens around the break and hands off to buildLineIndent, which either continues
 * the previous statement's indent or falls back to handleEnterAfterLBraceForMultilineBlocks for
 * the enclosing brace. All indent text is written through insertIndent, which in deferred mode
 * registers the edit with the context instead of changing the document.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtilEx
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.resharper.cpp.assist.CppTypingAssistUtil.canRequireTemplateArguments
import com.intellij.resharper.cpp.assist.utils.BraceFormatStyle
import com.intellij.resharper.cpp.assist.utils.DocOffsetAndVirtual
import com.intellij.resharper.cpp.assist.utils.FormatterImplHelper
import com.intellij.resharper.cpp.assist.utils.StringUtil
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import com.intellij.resharper.cpp.assist.utils.TypingAssistUtils
import com.intellij.resharper.cpp.assist.utils.deleteString
import com.intellij.resharper.cpp.assist.utils.getIndentStr
import com.intellij.resharper.cpp.assist.utils.getLineLength
import com.intellij.resharper.cpp.assist.utils.moveTo
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes
import com.intellij.resharper.cpp.lexer.CppLexerTokenTypeUtil
import com.intellij.util.getApplication
import com.jetbrains.rider.editors.offsetToDocCoordinates

/**
 * Holds no fields, so every method works only on the editor, context or lexer it is passed, and
 * the lexer's position is the state that callers and callees share.
 */
object CppBraceHandler {

  /**
   * Returns the leading text of a line whose first non-blank token is '?', so a ':' line can be
   * aligned under it. With checkPrevLine the line above charPos is examined, otherwise the line of
   * charPos itself. It returns null when charPos is on the first line of the document, even with
   * checkPrevLine false, and also when no token is found at the line start.
   */
  private fun getIndentIfTernaryOperator(context: CppDummyFormatterContext, charPos: Int, checkPrevLine: Boolean = true): CharSequence? {
    val position = context.editor.offsetToLogicalPosition(charPos)
    if (position.line == 0) return null
    val lineOffset = context.editor.logicalPositionToOffset(LogicalPosition(if(checkPrevLine) position.line - 1 else position.line, 0))
    val lexer = context.cachingLexer
    if (charPos >= 0 && lexer.findTokenAt(lineOffset)) {
      if (lexer.tokenType != null && isWhitespace(lexer.tokenType!!))
        CppTypingAssistUtil.skipWhitespacesForward(lexer)
      return if (lexer.tokenType == CppLexerTokenNodeTypes.QUEST) {
        // The slice runs from the line start up to the '?', so for a line "    ? a" the result is
        // four spaces.
        context.document.immutableCharSequence.subSequence(lineOffset, lexer.tokenStart!!)
      } else null
    }
    return null
  }

  /**
   * Matches both `if` and `if constexpr`. For `constexpr`, the token before it (across whitespace)
   * must be `if`, and the lexer is put back afterwards. For a plain `if`, the lexer is never
   * moved.
   */
  private fun isIfOrConstexprIf(lexer: CachingLexer): Boolean {
    val tokenData = lexer.getTokenData()
    if (tokenData.isWeakKeyword(CppWeakKeywords.IF))
      return true

    if (tokenData.isWeakKeyword(CppWeakKeywords.CONSTEXPR)) {
      lexer.withCurrentPosition {
        lexer.advance(-1)
        CppTypingAssistUtil.skipWhitespacesBack(lexer)
        if (lexer.isWeakKeyword(CppWeakKeywords.IF)) {
          return true
        }
      }
    }

    return false
  }

  @Suppress("ConvertTryFinallyToUseCall")
  private fun needskipCloseBracket(context: CppDummyFormatterContext, lexer: CachingLexer, charTyped: Char): Boolean {
    val tokenType = lexer.tokenType
    if (charTyped == '>') {
      // Inside include-directive content that is not the bare opening '<', a typed '>' is stepped
      // over only when the character at the caret is already '>'.
      if (tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT && !isIncludeAngleBracketStart(lexer)) {
        val offset = context.editor.caretModel.offset
        val document = context.editor.document
        val charAt = if (document.textLength > offset) document.immutableCharSequence[offset] else null
        if (charAt == '>') {
          return true
        }
      } else if (tokenType == CppLexerTokenNodeTypes.GT) {
        // could be template code like Func<t, t>
        val pos = lexer.currentPosition
        try {
          // Steps to the token before the '>' and requires the bracket matcher to pair it with an
          // LT. The token then reached after skipping whitespace and comments backward must be one
          // that canRequireTemplateArguments accepts for the current keyword set. The finally
          // block restores the lexer on every exit.
          lexer.advance(-1)
          if (CppBracketMatcher.hasMatchingRBracket(CppLexerTokenNodeTypes.LT, lexer) == null)
            return false
          CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
          return lexer.getTokenData().canRequireTemplateArguments(context.keywordsProvider)
        }
        finally {
          lexer.restore(pos)
        }
      }

      return false
    }

    // A ')', ']' or '}' is stepped over only when the caret token is already the same kind of
    // closing bracket; otherwise normal typing inserts it.
    if (charTyped == ')' && tokenType != CppLexerTokenNodeTypes.RPAR
        || charTyped == ']' && tokenType != CppLexerTokenNodeTypes.RBRACKET
        || charTyped == '}' && tokenType != CppLexerTokenNodeTypes.RBRACE) {
      return false
    }

    // For ')' and ']' the step-over also needs the token before the caret to have a match for its
    // opening bracket type.
    return when (charTyped) {
      ')' -> {
        lexer.advance(-1)
        CppBracketMatcher.hasMatchingRBracket(CppLexerTokenNodeTypes.LPAR, lexer) != null
      }
      ']' -> {
        lexer.advance(-1)
        CppBracketMatcher.hasMatchingRBracket(CppLexerTokenNodeTypes.LBRACKET, lexer) != null
      }
      '}' -> TODO("not implemented")
      else -> true
    }
  }

  /**
   * Returns true when the keystroke was fully handled, either by wrapping the selection or by
   * moving the caret past an existing closer. Returns false when the editor should insert the
   * character normally. Selection wrapping is attempted only with surround typing enabled and when
   * the character before the caret is not part of an operator token.
   */
  fun handleRightBracketTyped(charTyped: Char, project: Project, editor: Editor): Boolean {
    var res: Boolean? = null
    CommandProcessor.getInstance().executeCommand(
      project,
      {
        val context = CppDummyFormatterContext(editor)
        // The result is captured in res because the command body is a lambda. executeCommand runs
        // it before returning, which is what makes the final res!! valid.
        res =
            if (TypingAssistOptionsProvider.getInstance(project).isSurroundTypingEnabled && !isOperator(context) && trySurroundSelection(charTyped, editor)) true
            else {
              // Any selection is removed before the caret token is looked up, so a selected region
              // never counts toward the step-over decision.
              EditorModificationUtilEx.deleteSelectedText(editor)
              // With nextChar = true, caretPos is the caret offset itself, so a successful
              // step-over moves the caret exactly one character forward. When no position is
              // available, res is set to false before leaving, so the final res!! never sees null.
              val (lexer, caretPos) = getCurrentPosAndCachedLexer(context, true) ?: run {
                res = false
                return@executeCommand
              }

              if (needskipCloseBracket(context, lexer, charTyped)) {
                if (caretPos + 1 >= 0) {
                  editor.caretModel.moveToOffset(caretPos + 1)
                }
                true
              } else false
            }
      },
      "Smart bracket",
      null
    )
    return res!!
  }

  /**
   * Looks at the token that ends the previous statement (the lexer's current token) and tells
   * whether the new line continues it and so needs an extra indent step. With onlyStatement, only
   * keyword, case and control-flow reasons count, and operators and open parentheses are ignored.
   */
  private fun shouldIndentPreviousStatement(context: CppDummyFormatterContext, lexer: CachingLexer, onlyStatement: Boolean = false): Boolean {
    // From inside code-directive content, the lexer walks back to the directive token itself so
    // that the checks below see the directive.
    if (lexer.tokenType == CppLexerTokenNodeTypes.CODE_DIRECTIVE_CONTENT) {
      while (lexer.tokenType != null && lexer.tokenType !in CppLexerTokenNodeTypes.DIRECTIVES)
        lexer.advance(-1)
    }

    // An #else-family directive makes the whole preprocessor block before it get skipped.
    // Comments, other directives and directive content are only skipped over backward.
    if (lexer.tokenType != null && lexer.tokenType in CppLexerTokenNodeTypes.ELSE_DIRECTIVES) {
      // do not ignore #else block as comment
      CppTypingAssistUtil.skipPPBlockBack(lexer)
    } else if (lexer.tokenType.let { it != null && isComment(it) }
               || (lexer.tokenType != null && lexer.tokenType in CppLexerTokenNodeTypes.DIRECTIVES)
               || CppLexerTokenTypeUtil.isDirectiveContent(lexer.tokenType))
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)

    val tokenData = lexer.getTokenData()
    val tokenType = tokenData.tokenType

    // A line ending in else, do, try or finally always asks for the next line to be indented.
    if (tokenData.isWeakKeyword(CppWeakKeywords.ELSE_DO_TRY_FINALLY_KEYWORDS))
      return true
    // A trailing binary operator asks for a continuation indent. The tokens '>', '>>' and ',' are
    // excluded, so a line ending in one of them does not trigger this rule by itself.
    if (!onlyStatement && tokenType in CppLexerTokenNodeTypes.LEXER_BINARY_OPERATORS && tokenType != CppLexerTokenNodeTypes.GT && tokenType != CppLexerTokenNodeTypes.GTGT && tokenType != CppLexerTokenNodeTypes.COMMA)
      return true


    // After a case label's colon, the indent is added unless looksLikeCaseColon reports another
    // case directly before this one.
    if (tokenType == CppLexerTokenNodeTypes.COLON) {
      val caseColon = CppDummyFormatterBase.looksLikeCaseColon(lexer)
      if (caseColon != null)
        return !caseColon.hasCaseBeforeThisCase
    }

    // A line ending in ')' is traced back over the parenthesised group to the word before it.
    // After `switch (...)` the indentCaseFromSwitch option decides; after an if-like control-flow
    // header the answer is true.
    if (tokenType == CppLexerTokenNodeTypes.RPAR) {
      context.skipParensBack(lexer)

      CppDummyFormatterBase.skipWhitespaceAndCommentsBackIfAny(lexer)

      if (lexer.isWeakKeyword(CppWeakKeywords.SWITCH)) {
        return context.optionsProvider.indentCaseFromSwitch
      } else if (endsControlFlowHeader(lexer)) {
        return true
      }

      return !onlyStatement && hasUnclosedOpenParenOnLine(lexer)
    }

    return !onlyStatement && hasUnclosedOpenParenOnLine(lexer)
  }

  /**
   * Tests whether the current token is the keyword that opens a control-flow header. For `each`,
   * the token before it must be `for`. In that branch the lexer is moved and not restored, so
   * callers must save their position first, as skipControlFlowHeaderBack does.
   */
  private fun endsControlFlowHeader(lexer: CachingLexer): Boolean {
    val tokenData = lexer.getTokenData()
    if (tokenData.isWeakKeyword(CppWeakKeywords.IF_LIKE_CONTROL_FLOW_KEYWORDS_WITHOUT_IF))
      return true

    if (isIfOrConstexprIf(lexer))
      return true

    if (tokenData.isWeakKeyword(CppWeakKeywords.EACH)) {
      CppTypingAssistUtil.skipWhitespacesBack(lexer)
      if (lexer.isWeakKeyword(CppWeakKeywords.FOR))
        return true
    }

    return false
  }

  /**
   * Scans backward from the current token to the previous NEW_LINE and reports an unmatched '(' or
   * '[' on that stretch. Balanced groups are jumped over whole, so `foo(a,` gives true while
   * `foo(a)` gives false. The lexer is restored in every case.
   */
  private fun hasUnclosedOpenParenOnLine(lexer: CachingLexer): Boolean {
    val pos = lexer.currentPosition
    try {
      while (lexer.tokenType != null && lexer.tokenType != CppLexerTokenNodeTypes.NEW_LINE) {
        when (lexer.tokenType) {
          CppLexerTokenNodeTypes.RPAR, CppLexerTokenNodeTypes.RBRACKET -> {
            CppTypingAssistUtil.skipParensBack(lexer)
          }
          CppLexerTokenNodeTypes.LPAR, CppLexerTokenNodeTypes.LBRACKET -> {
            return true
          }
          else -> {
            lexer.advance(-1)
          }
        }
      }
      return false
    } finally {
      lexer.restore(pos)
    }
  }

  /**
   * Like hasUnclosedOpenParenOnLine, but it searches across lines and also jumps over balanced
   * '{...}' groups. With stopAtLBrace, reaching an unmatched '{' ends the search with false, so
   * the search stays inside the current block. With checkOnlyCurrentLine, it gives up as soon as a
   * token lies off the caret's line.
   */
  private fun insideNonClosedLPar(context: CppDummyFormatterContext, lexer: CachingLexer, checkOnlyCurrentLine: Boolean = false, stopAtLBrace: Boolean = true): Boolean {
    lexer.withCurrentPosition {
      while (lexer.tokenType != null) {
        val editor = context.editor

        if (checkOnlyCurrentLine && editor.offsetToLogicalPosition(lexer.tokenStart!!).line != editor.offsetToLogicalPosition(editor.caretModel.offset).line)
          return false

        when {
          lexer.tokenType == CppLexerTokenNodeTypes.RPAR || lexer.tokenType == CppLexerTokenNodeTypes.RBRACKET || lexer.tokenType == CppLexerTokenNodeTypes.RBRACE -> {
            context.skipParensBack(lexer)
          }
          lexer.tokenType == CppLexerTokenNodeTypes.LPAR || lexer.tokenType == CppLexerTokenNodeTypes.LBRACKET -> {
            return true
          }
          stopAtLBrace && lexer.tokenType == CppLexerTokenNodeTypes.LBRACE -> {
            return false
          }
          else -> lexer.advance(-1)
        }
      }

      return false
    }
  }

  /**
   * Computes and inserts the indent for the line that starts after offset charPos, which is the
   * last character before the break. It returns the inserted text, which begins with a newline
   * when insertNewLine is set, or null when no indent was decided. The Backspace handler calls it
   * with insertNewLine = false to re-indent the current line in place.
   */
  fun formatLineIndent(context: CppDummyFormatterContext, charPos: Int, insertNewLine: Boolean = true, formatComment: Boolean = true): String? {
    val lexer = context.cachingLexer
    lexer.findTokenAt(charPos)

    if (lexer.tokenType == null) return null

    val pos = lexer.currentPosition
    var resIndent: CharSequence? = null

    // A negative token start yields an empty indent.
    if (lexer.tokenStart!! < 0) {
      resIndent = ""
    } else {
      // Probes what follows the break. In the middle of the document a missing token aborts with
      // null. At the very end, anything other than directive content goes straight to
      // buildLineIndent with an empty range, charPos..charPos, of trailing spaces to strip.
      if (!lexer.findTokenAt(charPos + 1)) {
        if (context.editor.document.textLength != charPos + 1) {
          return null
        } else {
          if (!lexer.findTokenAt(charPos) || lexer.tokenType != CppLexerTokenNodeTypes.DIRECTIVE_CONTENT && lexer.tokenType != CppLexerTokenNodeTypes.CODE_DIRECTIVE_CONTENT) {
            return buildLineIndent(lexer, context, charPos, insertNewLine, formatComment, charPos, charPos)
          }
        }
      }

      val tokenType = lexer.tokenType ?: return null

      if (insertNewLine) {
        // Triggers only when the break falls strictly inside an identifier. For `foobar` at 10..16
        // and charPos 12, a space is inserted at 13. The recursive call then sees `foo` ending at
        // 13, where 12 < 12 fails, so the recursion stops. Outside deferred mode, insertIndent's
        // whitespace stripping swallows that space; in deferred mode it is still there and is
        // removed here.
        if (tokenType == CppLexerTokenNodeTypes.IDENTIFIER && charPos > lexer.tokenStart!! && charPos < lexer.tokenEnd!! - 1) {
          //non super efficient and not common case when we press Enter in the middle of an identifier => just insert an extra space and call formatLineIndent with skipping that space
          context.document.insertString(charPos + 1, " ")
          val indent = formatLineIndent(context, charPos, true, formatComment)
          if (context.document.immutableCharSequence.subSequence(charPos + 1, charPos + 2) == " ") //can be still inserted if something was deferred
            context.document.deleteString(charPos + 1, charPos + 2)

          return indent
        }
      }


      // skip whitespaces up to the end of the line
      if (isWhitespace(tokenType) && tokenType != CppLexerTokenNodeTypes.NEW_LINE) {
        // Moves to the first token after the break on the same line, which is the token the new
        // line will start with.
        CppTypingAssistUtil.skipWhitespacesForwardUntilNewLine(lexer)
      }

      var wasFoundSmth = false
      when (lexer.tokenType) {
        // A ':' after the break whose own line starts with '?' aligns under the '?'. For example,
        // in `    ? a |: b`, Enter gives `: b` an indent of four spaces.
        CppLexerTokenNodeTypes.COLON -> {
          val indentIfTernaryOperator = getIndentIfTernaryOperator(context, lexer.tokenStart!!, false)
          if (indentIfTernaryOperator != null) {
            resIndent = indentIfTernaryOperator
            wasFoundSmth = true
          }
        }
      }

      // A ':' or ',' that looksLikeClassBodyLBrace accepts gets the indent of the type or function
      // declaration plus one indent step.
      if (!wasFoundSmth && (lexer.tokenType == CppLexerTokenNodeTypes.COLON || lexer.tokenType == CppLexerTokenNodeTypes.COMMA) &&
          CppDummyFormatterBase.looksLikeClassBodyLBrace(lexer, context.keywordsProvider)) {
        wasFoundSmth = true
        resIndent = FormatterImplHelper.addIndent(CppDummyFormatterBase.getIndentOfTypeOfFunction(context, lexer), getIndentStr(context.formatterSettings))
      }


      if (!wasFoundSmth)
        // Any next token other than '}' goes through the general path. newLinePos is set only when
        // nothing but whitespace separates the break from the end of the line.
        if (lexer.tokenType != CppLexerTokenNodeTypes.RBRACE) {
          val newLinePos = if (lexer.tokenType == CppLexerTokenNodeTypes.NEW_LINE) lexer.tokenStart else null
          lexer.restore(pos)

          var typeData = lexer.tokenType

          // When the tail of the line is blank and the lexer sits on whitespace, it moves back to
          // the line's content. The end of the token reached becomes the start of the
          // trailing-space range that buildLineIndent may strip, up to newLinePos.
          val stopCommentsIteratingAtPos: Int? =
            if (newLinePos != null && typeData != null && isWhitespace(typeData) && typeData != CppLexerTokenNodeTypes.NEW_LINE) {
              CppTypingAssistUtil.skipWhitespacesUntilEndOfLine(lexer, -1)
              typeData = lexer.tokenType ?: return null
              lexer.tokenEnd
            } else null

          if (typeData != null && (isWhitespace(typeData) || isComment(typeData))) {
            // Steps back over whitespace, and also over comments when formatComment is false, so
            // the lexer rests on the last meaningful token before the break.
            while (lexer.tokenType.let { it != null && (isWhitespace(it) || isComment(it) && !formatComment) }) {
              CppTypingAssistUtil.skipWhitespacesBack(lexer)
            }
          }

          if (lexer.tokenType == CppLexerTokenNodeTypes.DIRECTIVE_CONTENT || lexer.tokenType == CppLexerTokenNodeTypes.CODE_DIRECTIVE_CONTENT) {
            // trailing '\' directive continuation
            val document = context.document
            // For a backslash continuation whose directive starts on the break's line, the result
            // is the directive's base indent plus one step. Later continuation lines copy the
            // leading whitespace of the break's line, so `#define X \` indents once and every
            // following line keeps that indent.
            if (document.immutableCharSequence[charPos] == '\\') {
              val lineIndentOffset = document.getLineStartOffset(context.editor.offsetToLogicalPosition(charPos).line)
              val currentLineIndentOffset = document.getLineStartOffset(context.editor.offsetToLogicalPosition(lexer.tokenStart!!).line)

              resIndent =
                if (lineIndentOffset == currentLineIndentOffset)
                  CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenEnd!! - 1) + getIndentStr(context.formatterSettings)
                else {
                  var i = lineIndentOffset
                  while (i < charPos)
                    if (document.immutableCharSequence[i].isWhitespace()) {
                      i++
                    } else break
                  document.immutableCharSequence.subSequence(lineIndentOffset, i)
                }

              return insertIndent(context, charPos, "", resIndent, insertNewLine).indent
            }
          }

          return buildLineIndent(lexer, context, charPos, insertNewLine, formatComment, stopCommentsIteratingAtPos, newLinePos)
        } else {
          // Enter before a '}' jumps to the matching '{'. If the lexer does not end on a '{', the
          // result is null.
          context.skipParensBack(lexer)
          CppTypingAssistUtil.skipWhitespacesForward(lexer)

          if (lexer.tokenType != CppLexerTokenNodeTypes.LBRACE) return null

          val looksLikeClassBodyLBrace = CppDummyFormatterBase.looksLikeClassBodyLBrace(lexer, context.keywordsProvider)
              || CppDummyFormatterBase.looksLikeNamespaceLBrace(lexer, context.keywordsProvider) != null
              || CppDummyFormatterBase.looksLikeInvocableBodyLBrace(lexer, context.keywordsProvider) != null


          // A class, namespace or function-body brace that does not start its own line takes the
          // declaration's indent. A brace that does start its line, and any other kind of brace,
          // takes the indent found before the brace, so the '}' lines up with its opener.
          resIndent = if (looksLikeClassBodyLBrace) {
            CppTypingAssistUtil.skipWhitespacesBackwardUntilNewLine(lexer)
            if (lexer.tokenType != CppLexerTokenNodeTypes.NEW_LINE) {
              CppTypingAssistUtil.skipWhitespacesForward(lexer)
              CppDummyFormatterBase.getIndentOfTypeOfFunction(context, lexer)
            } else {
              CppTypingAssistUtil.skipWhitespacesForward(lexer)
              CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenEnd!!)
            }
          } else CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenEnd!!)
        }
    }

    // resIndent is assigned on every path that reaches this point.
    return insertIndent(context, charPos, "", resIndent!!, insertNewLine).indent
  }

  /**
   * Requires the lexer on a ')'. When the group belongs to a control-flow header, the lexer is
   * left on that keyword; otherwise it is put back on the ')'. So in `if (a &&` followed by `b)`,
   * the base indent comes from the `if` line.
   */
  private fun skipControlFlowHeaderBack(context: CppDummyFormatterContext, lexer: CachingLexer) {
    require(lexer.tokenType == CppLexerTokenNodeTypes.RPAR)

    var pos = lexer.currentPosition
    try {
      context.skipParensBack(lexer)

      CppDummyFormatterBase.skipWhitespaceAndCommentsBackIfAny(lexer)

      if (endsControlFlowHeader(lexer)) {
        pos = lexer.currentPosition
      }
    } finally {
      lexer.restore(pos)
    }
  }

  /**
   * Returns the indent for a line inside the block opened by the '{' at lBraceTokenStart. A
   * negative start gives an empty indent. detectBraceStyle supplies the base indent and style, and
   * outdent drops the step. For example, base "  ", step "  " and END_OF_LINE give "    ", while
   * NEXT_LINE_SHIFTED_2 gives two steps.
   */
  fun handleEnterAfterLBraceForMultilineBlocks(context: CppDummyFormatterContext, lexer: CachingLexer, lBraceTokenStart: Int, charPos: Int, insertNewLine: Boolean = true, seenAccessSpecifier: Boolean = false): String {
    val indent: String = if (lBraceTokenStart >= 0) {
      lexer.findTokenAt(lBraceTokenStart)

      val oldIndent = CppDummyFormatterBase.getBaseIndentBeforeToken(context, lBraceTokenStart)
      val res = CppDummyFormatterBase.detectBraceStyle(context, lexer, oldIndent)

      var indentStr = ""
      if (!res.outdent)
        indentStr = getIndentStr(context.formatterSettings)
      // This `when` is an expression, so it must cover every BraceFormatStyle; a new style value
      // will not compile until it is handled here.
      var blockIndent = when (res.braceStyle) {
        BraceFormatStyle.END_OF_LINE,
        BraceFormatStyle.END_OF_LINE_NO_SPACE,
        BraceFormatStyle.NEXT_LINE,
        BraceFormatStyle.NEXT_LINE_SHIFTED -> "${res.baseIndent}$indentStr"
        BraceFormatStyle.NEXT_LINE_SHIFTED_2 -> "${res.baseIndent}$indentStr$indentStr"
      }

      // Inside a class body after an access specifier, members get one more step, but only when
      // both access-specifier options are exactly true.
      if (seenAccessSpecifier
          && CppDummyFormatterBase.looksLikeClassBodyLBrace(lexer, context.keywordsProvider)
          && context.optionsProvider.indentAccessSpecifiersFromClass == true
          && context.optionsProvider.indentClassMembersFromAccessSpecifiers == true)
        blockIndent += indentStr

      blockIndent
    } else ""

    return insertIndent(context, charPos, "", indent, insertNewLine).indent
  }

  @Suppress("ConvertTryFinallyToUseCall")
  private fun buildLineIndent(lexer: CachingLexer, context: CppDummyFormatterContext, charPos: Int, insertNewLine: Boolean, formatComment: Boolean, startOffset: Int?, endOffset: Int?): String? {
    var pos = lexer.currentPosition

    val resIndent: String
    try {
      if ((lexer.tokenType != null && lexer.tokenType in CppLexerTokenNodeTypes.DIRECTIVES) || CppLexerTokenTypeUtil.isDirectiveContent(lexer.tokenType))
        CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)

      if (lexer.tokenType == CppLexerTokenNodeTypes.RPAR) {
        // Continuation lines of a control-flow condition are measured from the keyword line, not
        // from the line holding the ')'.
        skipControlFlowHeaderBack(context, lexer)
      }

      resIndent = CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenStart!!)
    } finally {
      lexer.restore(pos)
    }


    var originalIndent = resIndent

    // The line of the preceding token, or the last document line when the lexer is past the end.
    // It is used to test whether a directive sits on the break's own line.
    val characterLineNum = if (lexer.tokenType != null) context.editor.offsetToLogicalPosition(lexer.tokenStart!!).line else context.document.lineCount - 1

    var indentStr = getIndentStr(context.formatterSettings)

    var checkedForAnyKeyword = false
    pos = lexer.currentPosition
    try {
      val optionsProvider = context.optionsProvider
      if (formatComment) {
        CppTypingAssistUtil.skipWhitespacesForward(lexer)
      } else {
        CppTypingAssistUtil.skipWhitespacesAndCommentsForward(lexer)
      }

      // When re-indenting an existing line (no newline), the token that starts the line may call
      // for its own indent, and checkedForAnyKeyword then skips the continuation tests below.
      if (!insertNewLine) {
        if (lexer.tokenType == CppLexerTokenNodeTypes.LBRACE) {
          checkedForAnyKeyword = true

          // A leading '{' takes the base indent from detectBraceStyle. Only the two shifted styles
          // keep the extra step, so with NEXT_LINE the brace lines up with its header.
          val result = CppDummyFormatterBase.detectBraceStyle(context, lexer, "", false)
          val braceStyle = result.braceStyle
          originalIndent = result.baseIndent
          if (braceStyle == BraceFormatStyle.NEXT_LINE_SHIFTED_2 || braceStyle == BraceFormatStyle.NEXT_LINE_SHIFTED) {
            // do nothing
          } else {
            indentStr = ""
          }
        } else if (CppDummyFormatterBase.checkIndentBeforeAccessSpecifier(context, lexer) != null) {
          originalIndent = CppDummyFormatterBase.checkIndentBeforeAccessSpecifier(context, lexer)!!
          indentStr = ""
          checkedForAnyKeyword = true
        } else if (CppDummyFormatterBase.checkIndentBeforeCase(context, lexer)) {
          if (optionsProvider.otherBracesStyle != BraceFormatStyle.NEXT_LINE_SHIFTED_2)
            indentStr = ""
          originalIndent = CppDummyFormatterBase.getIndentOfTypeOfFunction(context, lexer).toString()
          checkedForAnyKeyword = true
        } else if (lexer.isWeakKeyword(CppWeakKeywords.ELSE)) {
          val savedPos = lexer.currentPosition
          try {
            CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
            if (lexer.tokenType == CppLexerTokenNodeTypes.RBRACE) {
              context.skipParensBack(lexer)
              if (lexer.tokenType == CppLexerTokenNodeTypes.RPAR) {
                context.skipParensBack(lexer)
              }
            } else if (lexer.tokenType == CppLexerTokenNodeTypes.SEMICOLON) {
              while (lexer.tokenType != null && !lexer.isWeakKeyword(CppWeakKeywords.IF)) {
                CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
                if (lexer.tokenType == CppLexerTokenNodeTypes.RBRACE || lexer.tokenType == CppLexerTokenNodeTypes.RPAR)
                  context.skipParensBack(lexer)
              }
            }
            if (lexer.isWeakKeyword(CppWeakKeywords.IF)) {
              originalIndent = CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenStart!!)
              indentStr = ""
              checkedForAnyKeyword = true
            }
          } finally {
            lexer.restore(savedPos)
          }
        }
      }

      // A preprocessor directive at the line start, or on the break's line when inserting a
      // newline, obeys indentPreprocessorDirectives. LeaveAsIs keeps its current indent and None
      // puts it at column 0. Any other setting leaves it to the general rules.
      if (lexer.tokenType != null && lexer.tokenType in CppLexerTokenNodeTypes.DIRECTIVES
          && (!insertNewLine || lexer.tokenType == null || context.editor.offsetToLogicalPosition(lexer.tokenStart!!).line == characterLineNum)) {
        val indentPreprocessorDirectives = optionsProvider.indentPreprocessorDirectives
        if (indentPreprocessorDirectives == PreprocessorIndent.LeaveAsIs) {
          checkedForAnyKeyword = true
          originalIndent = CppDummyFormatterBase.getBaseIndentBeforeToken(context, lexer.tokenStart!!)
          indentStr = ""
        } else if (indentPreprocessorDirectives == PreprocessorIndent.None) {
          checkedForAnyKeyword = true
          originalIndent = ""
          indentStr = ""
        }
      }
    } finally {
      lexer.restore(pos)
    }

    val result =
        if (checkedForAnyKeyword || insideNonClosedLPar(context, lexer) || shouldIndentPreviousStatement(context, lexer)) {
          if (!insertNewLine || context.optionsProvider.isExperimentalCppTypingAssist) {
            // When the unmatched '(' or '[' lies on an earlier line rather than the current one,
            // the extra step is dropped, so further arguments keep the base indent instead of
            // adding a step.
            if (!checkedForAnyKeyword && insideNonClosedLPar(context, lexer) && !insideNonClosedLPar(context, lexer, true))
              indentStr = ""

            insertIndent(context, charPos, "", "$originalIndent$indentStr", insertNewLine).indent
          } else {
            // no indent is inserted, only trailing spaces are removed
            if (startOffset != null) {
              if (context.defferModeIndentingMode) {
                context.registerTrailingSpaces(startOffset, endOffset!! - startOffset)
              } else {
                context.document.deleteString(startOffset, endOffset!!)
              }
            }
            null
          }
        } else {
          // Starting a fresh statement inside a block takes the indent of the block opened by the
          // enclosing '{'.
          CppDummyFormatterBase.skipBackToLBrace(lexer)
          return handleEnterAfterLBraceForMultilineBlocks(context, lexer, lexer.tokenStart!!, charPos, insertNewLine)
        }

    return result
  }

  /**
   * indent is the text written, or only newline plus prefix when the caret is left in virtual
   * space. offset is the net length change: the inserted length minus the whitespace removed.
   */
  data class InsertIndentResult(val indent: String, val offset: Int)

  /**
   * Replaces every space and tab on both sides of the break with newline + prefix + indent. For "{
   * \t b" with charPos 2, the scan widens the range to 1..5 and inserts "\n    " at 1, giving
   * offset -4 + 5 = 1. In deferred mode the edit is only registered and the caret is left alone.
   */
  private fun insertIndent(context: CppDummyFormatterContext, charPos: Int, prefix: String, indent: CharSequence, insertNewLine: Boolean = true, moveCaret: Boolean = true): InsertIndentResult {
    var charPos = charPos
    val document = context.document
    val sNewLine = if (insertNewLine) "\n" else ""

    var end = charPos + 1
    while (end < document.textLength && (document.immutableCharSequence[end] == ' ' || document.immutableCharSequence[end] == '\t')) {
      end++
    }
    while (charPos >= 0 && (document.immutableCharSequence[charPos] == ' ' || document.immutableCharSequence[charPos] == '\t')) {
      charPos--
    }
    val rangeToDelete = TextRange(charPos + 1, end)
    var addedCharsCount = -rangeToDelete.length

    if (context.defferModeIndentingMode) {
      val resIndent = sNewLine + prefix + indent
      val line = offsetToDocCoordinates(document, rangeToDelete.startOffset).line
      context.registerLineIndent(rangeToDelete.startOffset, rangeToDelete.length, line, resIndent)
      addedCharsCount += resIndent.length
      return InsertIndentResult(resIndent, addedCharsCount)
    } else {
      document.deleteString(rangeToDelete)
      val hasVirtualSpaceOnCaret = context.optionsProvider.virtualSpaceOnEnter
      val caretPosition = context.editor.caretModel.logicalPosition
      val lineLength = context.document.getLineLength(caretPosition.line)
      // Virtual space is used when the option is on, the caret is at or past the end of its line,
      // the edit adds a newline or the line is empty, and the prefix is blank or tabs are off. In
      // that case only the newline and prefix are inserted, and the caret is placed at the
      // indent's column.
      val addVirtSpace = hasVirtualSpaceOnCaret
          && (insertNewLine || lineLength == 0) && lineLength <= caretPosition.column
          && (prefix.isBlank() || !context.formatterSettings.USE_TAB_CHARACTER)

      if (addVirtSpace.not()) {
        val nextChar = if (charPos + 1 < document.immutableCharSequence.length) document.immutableCharSequence[charPos + 1] else '\u0000'
        val resIndent = sNewLine + prefix + indent
        document.insertString(charPos + 1, resIndent)
        addedCharsCount += resIndent.length

        if (caretPosition.column == 0 && (nextChar == ' ' || nextChar == '\t')) {
          if (moveCaret) {
            context.editor.caretModel.moveToOffset(charPos + 1 + sNewLine.length)
          }
        } else {
          if (moveCaret) {
            // Normally the caret ends right after the inserted indent.
            context.editor.caretModel.moveToOffset(charPos + 1 + sNewLine.length + prefix.length + indent.length)
          }
        }
        return InsertIndentResult(resIndent, addedCharsCount)
      } else {
        val selfIndent = sNewLine + prefix
        context.document.insertString(charPos + 1, selfIndent)
        addedCharsCount += selfIndent.length

        if (moveCaret) {
          // The caret column is the width of indent with tabs expanded, counted from where prefix
          // ends. For example, an empty prefix and an indent "\t" with TAB_SIZE 4 give column 4.
          var column = StringUtil.expandTabsAndCountColumns(prefix, 0, context.formatterSettings.TAB_SIZE)
          column = StringUtil.expandTabsAndCountColumns(indent, column, context.formatterSettings.TAB_SIZE) - column
          context.editor.caretModel.moveTo(DocOffsetAndVirtual(charPos + 1 + sNewLine.length + prefix.length, column))
        }

        return InsertIndentResult(selfIndent, addedCharsCount)
      }
    }
  }

  /**
   * Wraps a non-empty selection in a pair chosen by the typed character. Opening and closing keys
   * map to the same pair, so typing either '(' or ')' on `abc` yields `(abc)`, and '<' or '>'
   * yields `<abc>`. Any other character returns false and leaves the text unchanged.
   */
  fun trySurroundSelection(charTyped: Char, editor: Editor): Boolean {
    val selectionModel = editor.selectionModel

    if (!selectionModel.hasSelection()) return false

    val (openChar, closeChar) = when (charTyped) {
      '\'' -> '\'' to '\''
      '"' -> '"' to '"'
      '>', '<' -> '<' to '>'
      '(', ')' -> '(' to ')'
      '[', ']' -> '[' to ']'
      else -> return false
    }

    val newSelection = openChar + selectionModel.selectedText!! + closeChar
    editor.document.replaceString(selectionModel.selectionStart, selectionModel.selectionEnd, newSelection)
    selectionModel.setSelection(selectionModel.selectionStart, selectionModel.selectionStart + newSelection.length)
    // The selection now ends after the closing character, so one position back places the caret
    // just before it.
    editor.caretModel.moveToOffset(selectionModel.selectionEnd - 1) // put caret before the closing bracket

    return true
  }

  /**
   * Always inserts '<' itself and reports the key as handled. When the new '<' opens a template or
   * include argument, a matching '>' is inserted after it with the caret kept between the two, as
   * in `#include <|>`. Selection wrapping is tried first under the same conditions as in
   * handleRightBracketTyped.
   */
  fun handleLTTyped(charTyped: Char, project: Project, editor: Editor): Boolean {
    val document = editor.document
    val command = "Smart " + charTyped
    var res: Boolean? = null
    CommandProcessor.getInstance().executeCommand(
      project,
      {
        val context = CppDummyFormatterContext(editor)
        res = if (TypingAssistOptionsProvider.getInstance(project).isSurroundTypingEnabled && !isOperator(context) && trySurroundSelection(charTyped, editor)) true
        else {
          EditorModificationUtilEx.deleteSelectedText(editor)

          document.insertString(editor.caretModel.offset, "<")
          editor.caretModel.moveToOffset(editor.caretModel.offset + 1)

          // nextChar = false makes caretPos the offset of the '<' just inserted, so the '>' lands
          // at caretPos + 1.
          val (lexer, caretPos) = getCurrentPosAndCachedLexer(context, false) ?: run {
            res = true
            return@executeCommand
          }
          if (isTemplateOpeningLt(lexer) && caretPos >= 0) {
            editor.document.insertString(caretPos + 1, ">")
            editor.caretModel.moveToOffset(caretPos + 1)
          }
          
          true
        }
      },
      command,
      null
    )
    return res!!
  }

  /**
   * Returns true when Backspace was fully handled here. It acts only when smart backspace is on,
   * nothing is selected, the caret sits in the line's leading indentation and the caret token is
   * not a constant literal. The editor must also have focus, a check that unit-test mode skips.
   */
  fun handleUnindentOnBackspace(editor: Editor, caret: Caret): Boolean {
    val document = editor.document
    val project = editor.project ?: return false
    if (!getApplication().isUnitTestMode && !editor.contentComponent.hasFocus()) {
      return false
    }

    var smartBackspaceMode = TypingAssistOptionsProvider.getInstance(project).smartBackspaceMode
    if (smartBackspaceMode == SmartBackspaceMode.OFF) return false

    val selectionRange = caret.selectionRange
    if (selectionRange.length > 0) return false

    val isOnIndenting = TypingAssistUtils.isCaretOnIndenting(editor, selectionRange)
    if (!isOnIndenting) return false

    val context = CppDummyFormatterContext(editor)
    val (lexer, caretPos) = getCurrentPosAndCachedLexer(context, nextChar = false) ?: return false

    val tokenType = lexer.tokenType ?: return false
    if (isConstantLiteral(tokenType)) return false

    // Inside a block comment, the INDENT behaviour is forced regardless of the configured mode.
    if (tokenType == CppLexerTokenNodeTypes.BLOCK_COMMENT) {
      smartBackspaceMode = SmartBackspaceMode.INDENT
    }

    if (smartBackspaceMode == SmartBackspaceMode.INDENT) {
      if (caret.logicalPosition.column == 0) return false

      // INDENT mode removes one indent level through the shared tab/shift-tab machinery, except at
      // column 0, where normal Backspace runs.
      return TypingAssistUtils.handleTabOrTabLeftPressed(project,
                                                         editor,
                                                         TypingAssistUtils::decreaseIndentOnLineFromBlockSelection,
                                                         TypingAssistUtils::decreaseIndentOnSingleLine,
                                                         TypingAssistUtils.TabOnSelectionProcessing.OVERWRITE_SELECTION)
    }

    val textBeforeCaret = TypingAssistUtils.getTextBeforeCaret(editor, selectionRange)

    // The other mode acts only when nothing but whitespace precedes the caret on its line. The
    // line is first re-indented in place, and the caret's column before and after is compared.
    lexer.withCurrentPosition {
      if (lexer.tokenType != CppLexerTokenNodeTypes.NEW_LINE) {
        CppTypingAssistUtil.skipWhitespacesBackwardUntilNewLine(lexer)
      }

      if (lexer.tokenType == null || lexer.tokenType == CppLexerTokenNodeTypes.NEW_LINE) {
        val column = editor.caretModel.logicalPosition.column

        val pureCaretPos: Int = if (textBeforeCaret.length > 0) caretPos - 1 else caretPos

        // auto-indent to correct position before backspace is done
        formatLineIndent(context, pureCaretPos, false)
        val newColumn = editor.caretModel.logicalPosition.column

        val savedOffset = editor.caretModel.offset
        // If the caret was already at or left of the correct indent, the line is joined to the
        // previous one. For "foo\n    bar" with the caret before `bar`, the text from offset 3 to
        // 8 is deleted, giving "foo|bar". If the caret was further right, snapping back to the
        // correct indent is the whole effect.
        if (column <= newColumn) {
          val logicalPosition = editor.offsetToLogicalPosition(savedOffset)
          val offset = if (logicalPosition.line == 0) editor.logicalPositionToOffset(LogicalPosition(logicalPosition.line, 0))
          else editor.document.getLineEndOffset(logicalPosition.line - 1)

          // remember the token types around the removed range
          val before = context.cachingLexer?.let { if (it.findTokenAt(offset - 1)) it.tokenType else null }
          val after = context.cachingLexer?.let { if (it.findTokenAt(savedOffset)) it.tokenType else null }


          document.deleteString(offset, savedOffset)
          editor.caretModel.moveToOffset(offset)

          // If the joined caret still lies in indentation, that line is re-indented. Otherwise a
          // space is put back when getMinimalSeparator requires SPACE for the pair, or when a ':'
          // that looksLikeClassBodyLBrace accepts follows.
          if (TypingAssistUtils.isCaretOnIndenting(editor, TextRange(offset, offset))) {
            formatLineIndent(context, offset - 1, false)
          } else if (before != null) {
            // handle MinimalSeparator
            if (CppMinimalSeparatorUtils.getMinimalSeparator(before, after) == CppMinimalSeparator.SPACE ||
                (after == CppLexerTokenNodeTypes.COLON && CppDummyFormatterBase.looksLikeClassBodyLBrace(lexer, context.keywordsProvider))) {
              document.insertString(offset, " ")
              caret.moveToOffset(offset + 1)
            }
          }
        }

        return true
      }
    }

    return false
  }

  /**
   * True only for include-directive content whose trimmed text is exactly "<", meaning the opening
   * bracket of `#include <` with nothing typed after it yet.
   */
  private fun isIncludeAngleBracketStart(lexer: CachingLexer): Boolean {
    if (lexer.tokenType == CppLexerTokenNodeTypes.INCLUDE_DIRECTIVE_CONTENT) {
      val tokenText = lexer.tokenText
      if (tokenText.trim().toString() == "<") {
        return true
      }
    }

    return false
  }

  /**
   * Checks if caret is on template-opening '<' token
   */
  internal fun isTemplateOpeningLt(lexer: CachingLexer): Boolean {

    if (isIncludeAngleBracketStart(lexer))
      return true

    if (lexer.tokenType != CppLexerTokenNodeTypes.LT)
      return false

    if (lexer.tokenType != null) {
      val savedPos = lexer.currentPosition
      try {
        CppTypingAssistUtil.skipWhitespacesForwardUntilNewLine(lexer)
        if (lexer.tokenType != CppLexerTokenNodeTypes.NEW_LINE && lexer.tokenType != null)
          return false
      } finally {
        lexer.restore(savedPos)
      }
    }

    val savedPos = lexer.currentPosition
    try {
      // The token before the '<' must be an include directive or a keyword that always takes
      // template arguments, or an empty `[]` directly before it, as in a C++20 lambda template
      // parameter list.
      CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
      val tokenData = lexer.getTokenData()

      if (tokenData.tokenType in CppLexerTokenNodeTypes.INCLUDE_DIRECTIVES ||
          tokenData.isWeakKeyword(CppWeakKeywords.DEFINITELY_WITH_TEMPLATE_ARGUMENTS_KEYWORDS))
        return true

      if (lexer.tokenType == CppLexerTokenNodeTypes.RBRACKET) {
        CppTypingAssistUtil.skipWhitespacesAndCommentsBack(lexer)
        if (lexer.tokenType == CppLexerTokenNodeTypes.LBRACKET)
          return true
      }
    } finally {
      lexer.restore(savedPos)
    }

    return false
  }

  /**
   * caretPos is the caret offset when nextChar is set, or the offset one before it otherwise. The
   * result is null at the document start in the latter case. At the end of the buffer the lexer is
   * set to the token index equal to the token count, one past the last token. Both require calls
   * throw IllegalArgumentException when the caret lies beyond the buffer or no token covers it.
   */
  private fun getCurrentPosAndCachedLexer(context: CppDummyFormatterContext, nextChar: Boolean): Pair<CachingLexer, Int>? {
    val caretPos = context.editor.caretModel.offset + (if (nextChar) 0 else -1)
    if (caretPos < 0) return null
    val lexer = context.cachingLexer
    val textLength = lexer.bufferSequence.length
    require(caretPos <= textLength)
    if (caretPos == textLength) {
      lexer.setCurrentToken(lexer.calculateTokensCount())
    } else {
      require(lexer.findTokenAt(caretPos))
    }
    return Pair(lexer, caretPos)
  }

  /**
   * True when the character before the caret belongs to an operator token, and also when the caret
   * is at offset 0. Selection wrapping is therefore never attempted at the very start of the
   * document.
   */
  fun isOperator(context: CppDummyFormatterContext): Boolean {
    val (lexer, _) = getCurrentPosAndCachedLexer(context, nextChar = false) ?: return true
    return lexer.tokenType in CppLexerTokenNodeTypes.LEXER_ALL_OPERATORS
  }
}
