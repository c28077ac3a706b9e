// Stand-in for the host IDE's text range: [startOffset, endOffset) in a text.
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset >= endOffset

    fun substring(text: String): String = text.substring(startOffset, endOffset)
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
    fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
    fun union(other: TextRange): TextRange = TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))

    override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode(): Int = 31 * startOffset + endOffset
    override fun toString(): String = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun create(startOffset: Int, endOffset: Int): TextRange = TextRange(startOffset, endOffset)
        @JvmStatic
        fun from(offset: Int, length: Int): TextRange = TextRange(offset, offset + length)
    }
}
