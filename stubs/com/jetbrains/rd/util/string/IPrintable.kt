// Stand-in for the IDE's protocol library: a value that prints itself through a PrettyPrinter.
package com.jetbrains.rd.util.string

interface IPrintable {
    fun print(printer: PrettyPrinter)
}

fun Any?.print(printer: PrettyPrinter) = when (this) {
    is IPrintable -> print(printer)
    is String -> printer.print("\"" + replace("\r", "\\r").replace("\n", "\\n") + "\"")
    else -> printer.print(toString())
}
