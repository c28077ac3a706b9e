/*
 * Carries the SQL formatter's indentation settings over the rd protocol as two ints and a boolean.
 * read and write use the same order: indent size, tab size, then useTabs. print lists all three
 * fields for a pretty printer.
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

///indentation the formatter uses: indent and tab sizes, and whether to indent with tabs
data class SqlIndentSettings (
    val indentSize: Int,
    val tabSize: Int,
    val useTabs: Boolean
) : IPrintable {
    companion object : IMarshaller<SqlIndentSettings> {
        override val _type: KClass<SqlIndentSettings> = SqlIndentSettings::class

        override val id: RdId get() = RdId(3316045298745190272L)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlIndentSettings  {
            // Both sizes are plain ints, so only the order tells them apart; reading them in a
            // different order from write would swap them without any error.
            return SqlIndentSettings(buffer.readInt(), buffer.readInt(), buffer.readBool())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlIndentSettings)  {
            buffer.writeInt(value.indentSize)
            buffer.writeInt(value.tabSize)
            // Comes last, after the two ints.
            buffer.writeBool(value.useTabs)
        }
    }
    /**
     * Prints `SqlIndentSettings (`, then indented lines such as `indentSize = 4`, `tabSize = 4`
     * and `useTabs = false`, then `)`.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlIndentSettings (")
        printer.indent {
            print("indentSize = "); indentSize.print(printer); println()
            print("tabSize = "); tabSize.print(printer); println()
            print("useTabs = "); useTabs.print(printer); println()
        }
        printer.print(")")
    }
}
