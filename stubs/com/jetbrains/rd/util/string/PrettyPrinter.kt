// Stand-in for the IDE's protocol library: builds the indented, or single-line, text of printed values.
package com.jetbrains.rd.util.string

class PrettyPrinter {
    private val text = StringBuilder()
    private var level = 0
    private var lineStart = true
    private var singleLine = false

    fun singleLine() = apply { singleLine = true }

    fun indent(block: PrettyPrinter.() -> Unit) {
        level++
        block()
        level--
    }

    fun print(s: String) {
        if (lineStart && !singleLine) text.append("  ".repeat(level))
        text.append(s)
        lineStart = false
    }

    fun println(s: String = "") {
        print(s)
        text.append(if (singleLine) " " else "\n")
        lineStart = true
    }

    override fun toString() = text.toString()
}
