package com.intellij.resharper.cpp.assist

import com.intellij.lexer.Lexer
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes

fun Lexer.getTokenData(): CppTokenData {
    val tokenType = tokenType
    // No token means empty text rather than reading tokenSequence.
    return CppTokenData(tokenType, tokenType?.let { tokenSequence } ?: "")
}

/**
 * A weak keyword is an identifier whose text matches, compared char by char whatever the
 * CharSequence type.
 */
fun CppTokenData.isWeakKeyword(keyword: String): Boolean = tokenType == CppLexerTokenNodeTypes.IDENTIFIER && range.contentEquals(keyword)

fun CppTokenData.isWeakKeyword(keywords: HashSet<CharSequence>): Boolean = tokenType == CppLexerTokenNodeTypes.IDENTIFIER && keywords.contains(range)

fun CachingLexer.isWeakKeyword(keyword: String): Boolean = getTokenData().isWeakKeyword(keyword)

fun CachingLexer.isWeakKeyword(keywords: HashSet<CharSequence>): Boolean = getTokenData().isWeakKeyword(keywords)
