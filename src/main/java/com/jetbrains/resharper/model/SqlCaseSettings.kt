/*
 * Carries the SQL formatter's case settings over the rd protocol. Both read and write put the
 * keyword case first and the identifier case second. print gives each field on its own indented
 * line.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

///letter case the formatter gives keywords and identifiers
data class SqlCaseSettings (
    val keywordCase: Case,
    val identifierCase: Case
) : IPrintable {
    /**
     * Sent by ordinal, so AsIs is 0, Upper 1 and Lower 2; reordering or inserting constants
     * changes what values already sent mean.
     */
    enum class Case { AsIs, Upper, Lower }

    companion object : IMarshaller<SqlCaseSettings> {
        override val _type: KClass<SqlCaseSettings> = SqlCaseSettings::class

        override val id: RdId get() = RdId(6741900286301475529L)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCaseSettings  {
            // Arguments are evaluated left to right, so the first value read is the keyword case,
            // as in write.
            return SqlCaseSettings(buffer.readEnum<Case>(), buffer.readEnum<Case>())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCaseSettings)  {
            // For example, Upper is written as the int 1.
            buffer.writeInt(value.keywordCase.ordinal)
            buffer.writeInt(value.identifierCase.ordinal)
        }
    }
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlCaseSettings (")
        printer.indent {
            print("keywordCase = "); keywordCase.print(printer); println()
            print("identifierCase = "); identifierCase.print(printer); println()
        }
        printer.print(")")
    }
}
