/*
 * Helpers that classify the lexer's current token for typing assist. getTokenData snapshots the
 * current token's type and text, and the weak-keyword checks match that snapshot against one word
 * or a set. They accept only IDENTIFIER tokens, so a keyword is recognized by its text alone. The
 * remaining predicates group token types: whitespace with newlines, the two comment kinds, and
 * numeric, string and character literals.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.assist.utils.use
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

/**
 * With no current token the text is empty, so later keyword checks fail on the type test.
 */
fun Lexer.getTokenData(): CppTokenData {
    val tokenType = tokenType
    return CppTokenData(tokenType, tokenType?.let { tokenSequence } ?: "")
}

/**
 * contentEquals compares characters, so the token text matches whatever CharSequence type it has.
 */
fun CppTokenData.isWeakKeyword(keyword: String): Boolean = tokenType == CppLexerTokenNodeTypes.IDENTIFIER && text.contentEquals(keyword)

fun CppTokenData.isWeakKeyword(keywords: HashSet<CharSequence>): Boolean = tokenType == CppLexerTokenNodeTypes.IDENTIFIER && keywords.contains(text)

fun CachingLexer.isWeakKeyword(keyword: String): Boolean = getTokenData().isWeakKeyword(keyword)

fun CachingLexer.isWeakKeyword(keywords: HashSet<CharSequence>): Boolean = getTokenData().isWeakKeyword(keywords)

fun isWhitespace(tokenType: IElementType): Boolean =
  tokenType == CppLexerTokenNodeTypes.WHITESPACE || tokenType == CppLexerTokenNodeTypes.NEW_LINE

fun isComment(tokenType: IElementType): Boolean =
  tokenType == CppLexerTokenNodeTypes.END_OF_LINE_COMMENT || tokenType == CppLexerTokenNodeTypes.BLOCK_COMMENT

fun isConstantLiteral(tokenType: IElementType): Boolean = tokenType == CppLexerTokenNodeTypes.NUMERIC_LITERAL ||
  tokenType == CppLexerTokenNodeTypes.STRING_LITERAL || tokenType == CppLexerTokenNodeTypes.CHARACTER_LITERAL

/**
 * Runs action, then restores the lexer to where it stood.
 */
inline fun <R> CachingLexer.withCurrentPosition(action: () -> R): R = use(action)
