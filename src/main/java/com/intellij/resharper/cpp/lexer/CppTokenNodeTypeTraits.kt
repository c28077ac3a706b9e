package com.intellij.resharper.cpp.lexer

object CppTokenNodeTypeTraits {
    /**
     * For a literal with a user-defined suffix, such as `"abc"_s`, the offset in [text] where the
     * suffix starts; null when the literal has no suffix.
     */
    fun getSuffixPositionIfUserDefinedCharacterLiteral(text: CharSequence): Int? {
        val suffixStart = maxOf(text.lastIndexOf('"'), text.lastIndexOf('\'')) + 1
        if (suffixStart == 0 || suffixStart == text.length) return null
        return suffixStart.takeIf { (suffixStart until text.length).all { CppLexer.isIdentifierPart(text[it]) } }
    }
}
