// Stand-in for the host IDE's document: an editable text with line bookkeeping.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase

interface Document {
    val text: String
    val charsSequence: CharSequence get() = text
    val immutableCharSequence: CharSequence get() = text
    val textLength: Int get() = text.length
    val lineCount: Int
    val modificationStamp: Long

    fun getText(range: TextRange): String = range.substring(text)
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
}

open class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
    private val buffer = StringBuilder(text)
    /** Told of each change: its offset, the replaced length and the new length. */
    val listeners = ArrayList<(Int, Int, Int) -> Unit>()
    override var modificationStamp: Long = 0L

    override val text: String get() = buffer.toString()
    override val textLength: Int get() = buffer.length
    override val lineCount: Int get() = buffer.count { it == '\n' } + 1

    override fun getLineNumber(offset: Int): Int {
        require(offset in 0..buffer.length) { "Offset $offset out of 0..${buffer.length}" }
        var line = 0
        for (i in 0 until offset) if (buffer[i] == '\n') line++
        return line
    }

    override fun getLineStartOffset(line: Int): Int {
        require(line in 0 until lineCount) { "Line $line out of 0..<$lineCount" }
        var start = 0
        repeat(line) { start = buffer.indexOf("\n", start) + 1 }
        return start
    }

    override fun getLineEndOffset(line: Int): Int {
        val end = buffer.indexOf("\n", getLineStartOffset(line))
        return if (end < 0) buffer.length else end
    }

    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    /**
     * Nothing checks for write access here, while the host IDE's document throws when changed
     * outside a write action; it also rejects \r in text unless set to accept it.
     */
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        require(startOffset in 0..endOffset && endOffset <= buffer.length) { "Range $startOffset..$endOffset out of 0..${buffer.length}" }
        buffer.replace(startOffset, endOffset, s.toString())
        modificationStamp++
        listeners.forEach { it(startOffset, endOffset - startOffset, s.length) }
    }
}
