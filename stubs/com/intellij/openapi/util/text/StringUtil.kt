// Stand-in for the host IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun compare(s1: String?, s2: String?, ignoreCase: Boolean): Int = when {
        s1 == null || s2 == null -> compareValues(s1, s2)
        else -> s1.compareTo(s2, ignoreCase)
    }

    /**
     * Uses Unicode whitespace, unlike the IDE's String.trim().
     */
    @JvmStatic
    fun isEmptyOrSpaces(s: String?): Boolean = s.isNullOrBlank()
}
