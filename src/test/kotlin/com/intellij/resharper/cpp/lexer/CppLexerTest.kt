/*
 * Tests the C++ lexer and its caching wrapper. tokens() runs the lexer until the token type is
 * null and records each token as type:text, so the expected lists read as the raw token stream.
 * Other checks cover operator and directive type sets, user-defined literal suffixes, and how the
 * caching lexer jumps to, steps through and restores positions.
 */
package com.intellij.resharper.cpp.lexer

import com.intellij.resharper.cpp.lexer.CppLexerTokenNodeTypes.Companion as T
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CppLexerTest {
    private fun tokens(text: String): List<String> {
        val lexer = CppLexer()
        lexer.start(text)
        val result = mutableListOf<String>()
        while (lexer.tokenType != null) {
            result += "${lexer.tokenType}:${lexer.tokenText}"
            lexer.advance()
        }
        return result
    }

    @Test
    fun `lexes code, comments and literals`() {
        // 1'000 is one numeric literal, and u8"a\"b"_s is one string literal that holds an escaped
        // quote. >>>>= splits into >> then >>=. An unterminated character literal ends at the
        // newline, and an unterminated string ends at the end of the text.
        assertEquals(
            listOf("IDENTIFIER:int", "WHITESPACE: ", "IDENTIFIER:x", "=:=", "NUMERIC_LITERAL:1'000", ";:;", "WHITESPACE:\t",
                "END_OF_LINE_COMMENT:// c", "NEW_LINE:\n", "BLOCK_COMMENT:/* a\nb */", "STRING_LITERAL:u8\"a\\\"b\"_s",
                ">>:>>", ">>=:>>=", "UNKNOWN_TOKEN:@", "CHARACTER_LITERAL:'x", "NEW_LINE:\n", "STRING_LITERAL:\"open"),
            tokens("int x=1'000;\t// c\n/* a\nb */u8\"a\\\"b\"_s>>>>=@'x\n\"open"))
        // COMMA counts as a binary operator, while LBRACE is only in the set of all operators.
        assertTrue(T.COMMA in T.LEXER_BINARY_OPERATORS && T.LBRACE in T.LEXER_ALL_OPERATORS && T.LBRACE !in T.LEXER_BINARY_OPERATORS)
    }

    @Test
    fun `lexes directives with one content token`() {
        // The rest of a directive line is one content token, including a #define continued with a
        // backslash, and #endif has none. The directive token keeps the spaces after #, and a #
        // inside code is a plain # token.
        assertEquals(
            listOf("#include:#include", "INCLUDE_DIRECTIVE_CONTENT: \"a.h\"", "NEW_LINE:\n",
                "#define:#  define", "CODE_DIRECTIVE_CONTENT: F(x) \\\n  x", "NEW_LINE:\n",
                "#endif:#endif", "NEW_LINE:\n", "#pragma:#pragma", "DIRECTIVE_CONTENT: once", "NEW_LINE:\n",
                "IDENTIFIER:a", "#:#", "IDENTIFIER:b"),
            tokens("#include \"a.h\"\n#  define F(x) \\\n  x\n#endif\n#pragma once\na#b"))
        // #elif belongs to both the if and the else directive sets.
        assertTrue(tokens("#elif X")[0].startsWith("#elif") && T.DIRECTIVE_TYPES.getValue("elif").let { it in T.IF_DIRECTIVES && it in T.ELSE_DIRECTIVES })
        assertTrue(CppLexerTokenTypeUtil.isDirectiveContent(T.CODE_DIRECTIVE_CONTENT))
        assertFalse(CppLexerTokenTypeUtil.isDirectiveContent(null))
    }

    @Test
    fun `finds the suffix of a user-defined literal`() {
        // The suffix starts at 5, right after the closing quote of "abc", and a prefixed literal
        // with no suffix gives null.
        assertEquals(5, CppTokenNodeTypeTraits.getSuffixPositionIfUserDefinedCharacterLiteral("\"abc\"_s"))
        assertNull(CppTokenNodeTypeTraits.getSuffixPositionIfUserDefinedCharacterLiteral("L'a'"))
    }

    @Test
    fun `caching lexer finds, steps and restores tokens`() {
        val lexer = CachingLexer(CppLexer())
        lexer.start("f(a, b);")
        // In "f(a, b);" the tokens are f ( a , space b ) ;, numbered 0 to 7, and offset 3 falls on
        // the comma.
        assertTrue(lexer.findTokenAt(3))
        assertEquals(",", lexer.tokenText)
        val saved = lexer.currentPosition
        lexer.advance(-1)
        assertEquals("a", lexer.tokenText)
        // From a at index 2, three steps back go before the first token, where the type is null
        // and the start is -1.
        lexer.advance(-3)
        assertNull(lexer.tokenType)
        assertEquals(-1, lexer.tokenStart)
        // Restoring the position saved at the comma works even after stepping off the start.
        lexer.restore(saved)
        assertEquals(3, lexer.tokenStart)
        // From the comma at index 3, four steps reach the semicolon at index 7.
        lexer.advance(4)
        assertEquals(";", lexer.tokenText)
        // One step past the last token gives a null type that starts at the text length, 8; one
        // more step gives an end of -1.
        lexer.advance()
        assertNull(lexer.tokenType)
        assertEquals(8, lexer.tokenStart)
        lexer.advance()
        assertEquals(-1, lexer.tokenEnd)
        // An offset past the text finds no token.
        assertFalse(lexer.findTokenAt(20))
        // The count is eight because the space counts as a token.
        assertEquals(8, lexer.calculateTokensCount())
    }
}
