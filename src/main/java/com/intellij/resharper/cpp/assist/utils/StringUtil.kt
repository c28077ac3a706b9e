/*
 * Computes the column reached after a text, where each tab jumps to the next tab stop.
 */
package com.intellij.resharper.cpp.assist.utils

object StringUtil {
    fun expandTabsAndCountColumns(s : CharSequence, startColumn: Int, tabSize : Int): Int {
        require(tabSize > 0)
        var column = startColumn
        for (i in s.indices) {
            // Example: a tab at column 5 with size 4 adds 4 - 1 = 3, reaching 8.
            when (s[i]) {
                '\t' -> column += (tabSize - column % tabSize)
                else -> column++
            }
        }
        return column
    }
}
