/*
 * Carries the formatter's layout options across the protocol. The companion marshaller writes the
 * margin as an int and then the two flags as booleans, and read rebuilds them in that order. print
 * gives an indented debug view of the same three values.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

///how the formatter lays out a query: the right margin and where clauses start a new line
data class SqlQueryFormattingSettings (
    val rightMargin: Int,
    val clauseOnNewLine: Boolean,
    val alignColumns: Boolean
) : IPrintable {
    companion object : IMarshaller<SqlQueryFormattingSettings> {
        override val _type: KClass<SqlQueryFormattingSettings> = SqlQueryFormattingSettings::class

        override val id: RdId get() = RdId(4078926634015587123L)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlQueryFormattingSettings  {
            // Arguments evaluate left to right, so the first boolean read becomes clauseOnNewLine
            // and the second alignColumns, matching write. Because both flags are booleans,
            // swapping the order on one side would exchange them without any error.
            return SqlQueryFormattingSettings(buffer.readInt(), buffer.readBool(), buffer.readBool())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlQueryFormattingSettings)  {
            buffer.writeInt(value.rightMargin)
            buffer.writeBool(value.clauseOnNewLine)
            buffer.writeBool(value.alignColumns)
        }
    }
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlQueryFormattingSettings (")
        printer.indent {
            print("rightMargin = "); rightMargin.print(printer); println()
            print("clauseOnNewLine = "); clauseOnNewLine.print(printer); println()
            print("alignColumns = "); alignColumns.print(printer); println()
        }
        printer.print(")")
    }
}
