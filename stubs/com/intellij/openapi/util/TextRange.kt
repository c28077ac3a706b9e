// Stand-in for the host IDE's text range: [startOffset, endOffset) in a text.
package com.intellij.openapi.util

/**
 * This stub does not check that startOffset is at most endOffset, while the IDE's TextRange
 * asserts it on construction.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset >= endOffset

    fun substring(text: String): String = text.substring(startOffset, endOffset)
    fun union(other: TextRange): TextRange = TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))

    override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode(): Int = 31 * startOffset + endOffset
    override fun toString(): String = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun create(startOffset: Int, endOffset: Int): TextRange = TextRange(startOffset, endOffset)
    }
}
