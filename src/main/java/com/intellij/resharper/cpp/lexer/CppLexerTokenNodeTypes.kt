/*
 * Defines the token types of a C++ lexer as IElementType instances that are created once in a
 * companion object. Operator and directive types are built from word lists into maps keyed by
 * their text. The named constants and sets are then read back out of those maps, so each one holds
 * the very instance stored there. The sets let callers test a token type for membership, such as
 * being a binary operator or one of the include or conditional directives.
 */
package com.intellij.resharper.cpp.lexer

import com.intellij.psi.tree.IElementType

/**
 * Token types of [CppLexer]. Keywords are [IDENTIFIER] tokens; each operator and bracket has its
 * own type; a preprocessor directive is a token for its keyword followed by one content token.
 */
class CppLexerTokenNodeTypes {
    companion object {
        val IDENTIFIER = IElementType("IDENTIFIER")
        val WHITESPACE = IElementType("WHITESPACE")
        val NEW_LINE = IElementType("NEW_LINE")
        val END_OF_LINE_COMMENT = IElementType("END_OF_LINE_COMMENT")
        val BLOCK_COMMENT = IElementType("BLOCK_COMMENT")
        val NUMERIC_LITERAL = IElementType("NUMERIC_LITERAL")
        val STRING_LITERAL = IElementType("STRING_LITERAL")
        val CHARACTER_LITERAL = IElementType("CHARACTER_LITERAL")
        val UNKNOWN_TOKEN = IElementType("UNKNOWN_TOKEN")

        /**
         * isDirectiveContent in CppLexerTokenTypeUtil treats all three content types alike.
         */
        val INCLUDE_DIRECTIVE_CONTENT = IElementType("INCLUDE_DIRECTIVE_CONTENT")
        val CODE_DIRECTIVE_CONTENT = IElementType("CODE_DIRECTIVE_CONTENT")
        val DIRECTIVE_CONTENT = IElementType("DIRECTIVE_CONTENT")

        /** Operator and bracket types by their text. */
        internal val OPERATORS: Map<String, IElementType> = listOf(
            "(", ")", "{", "}", "[", "]", "<", ">", ">>", ":", ",", ";", "?",
            "+", "-", "*", "/", "%", "&", "|", "^", "!", "~", "=", ".", "#", "##", "...", "::", "->", "->*", ".*",
            "++", "--", "<<", "<=", ">=", "==", "!=", "&&", "||", "<=>",
            "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>="
        ).associateWith { IElementType(it) }

        /**
         * getValue throws for text missing from OPERATORS, so each name here must appear in the
         * list above, or initialization of the companion fails.
         */
        val LPAR = OPERATORS.getValue("(")
        val RPAR = OPERATORS.getValue(")")
        val LBRACE = OPERATORS.getValue("{")
        val RBRACE = OPERATORS.getValue("}")
        val LBRACKET = OPERATORS.getValue("[")
        val RBRACKET = OPERATORS.getValue("]")
        /**
         * These are the same instances as the less-than and greater-than operators; template angle
         * brackets get no separate type.
         */
        val LT = OPERATORS.getValue("<")
        val GT = OPERATORS.getValue(">")
        val GTGT = OPERATORS.getValue(">>")
        val COLON = OPERATORS.getValue(":")
        val COMMA = OPERATORS.getValue(",")
        val SEMICOLON = OPERATORS.getValue(";")
        val QUEST = OPERATORS.getValue("?")

        /**
         * Holds `,` and `=` as well as the arithmetic and comparison operators; `#`, `##` and the
         * brackets are left out.
         */
        val LEXER_BINARY_OPERATORS: Set<IElementType> = listOf(
            "+", "-", "*", "/", "%", "&", "|", "^", "=", ",", "<", ">", ">>", "<<", "<=", ">=", "==", "!=", "&&", "||",
            "<=>", "->*", ".*", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>="
        ).map { OPERATORS.getValue(it) }.toSet()
        val LEXER_ALL_OPERATORS: Set<IElementType> = OPERATORS.values.toSet()

        /** Directive types by the word after `#`; the empty word stands for a `#` with no known word. */
        internal val DIRECTIVE_TYPES: Map<String, IElementType> = listOf(
            "", "include", "include_next", "import", "if", "ifdef", "ifndef", "elif", "elifdef", "elifndef", "else", "endif",
            "define", "undef", "pragma", "error", "warning", "line"
        ).associateWith { IElementType("#$it") }

        val ENDIF_DIRECTIVE = DIRECTIVE_TYPES.getValue("endif")
        val DIRECTIVES: Set<IElementType> = DIRECTIVE_TYPES.values.toSet()
        /**
         * directives() reads DIRECTIVE_TYPES, which is already set because companion properties
         * initialize in declaration order.
         */
        val INCLUDE_DIRECTIVES: Set<IElementType> = directives("include", "include_next", "import")
        val ELIF_DIRECTIVES: Set<IElementType> = directives("elif", "elifdef", "elifndef")
        /**
         * The elif forms are in both IF_DIRECTIVES and ELSE_DIRECTIVES, so a test against either
         * set matches them.
         */
        val IF_DIRECTIVES: Set<IElementType> = directives("if", "ifdef", "ifndef") + ELIF_DIRECTIVES
        val ELSE_DIRECTIVES: Set<IElementType> = directives("else") + ELIF_DIRECTIVES

        /** Directives whose content is code rather than text. */
        internal val CODE_DIRECTIVES: Set<IElementType> = directives("define", "if", "elif")

        /**
         * An unknown word throws NoSuchElementException from getValue instead of being skipped.
         */
        private fun directives(vararg words: String): Set<IElementType> = words.map { DIRECTIVE_TYPES.getValue(it) }.toSet()
    }
}
