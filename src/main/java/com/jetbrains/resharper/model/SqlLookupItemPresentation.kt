/*
 * Defines how one SQL completion item is shown and how it crosses the protocol. The companion
 * marshaller writes the label, the two optional texts and the bold flag in a fixed order, and read
 * rebuilds them in that same order. print renders the fields as an indented block for debug
 * output.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * How a SQL completion item is shown in the list: its label, the text after it and its type
 **/
data class SqlLookupItemPresentation (
    val itemText: String,
    val tailText: String?,
    val typeText: String?,
    val isBold: Boolean
) : IPrintable {
    companion object : IMarshaller<SqlLookupItemPresentation> {
        override val _type: KClass<SqlLookupItemPresentation> = SqlLookupItemPresentation::class

        /**
         * The getter builds a new RdId on every access and does not cache a single instance.
         */
        override val id: RdId get() = RdId(5530871945274103717L)

        /**
         * Kotlin evaluates constructor arguments left to right, so this consumes the label, the
         * tail, the type and the bold flag in the order write emits them. Reordering either side
         * shifts every later field.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupItemPresentation   {
            return SqlLookupItemPresentation(
                buffer.readString(),
                buffer.readNullable { buffer.readString() },
                buffer.readNullable { buffer.readString() },
                buffer.readBool()
            )
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupItemPresentation)  {
            buffer.writeString(value.itemText)
            // A null tail or type is encoded here by writeNullable and comes back as null through
            // the matching readNullable in read.
            buffer.writeNullable(value.tailText) { buffer.writeString(it) }
            buffer.writeNullable(value.typeText) { buffer.writeString(it) }
            buffer.writeBool(value.isBold)
        }
    }
    /**
     * Prints the type name, then each field on its own indented line, then a closing parenthesis.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlLookupItemPresentation (")
        printer.indent {
            print("itemText = "); itemText.print(printer); println()
            print("tailText = "); tailText.print(printer); println()
            print("typeText = "); typeText.print(printer); println()
            print("isBold = "); isBold.print(printer); println()
        }
        printer.print(")")
    }
}
