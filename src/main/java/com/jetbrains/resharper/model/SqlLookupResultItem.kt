/*
 * Carries one SQL completion entry across the rd protocol as six fields. The companion object is
 * its marshaller: `read` rebuilds the item by consuming the fields from the buffer in the exact
 * order `write` emits them, and nested presentation data is handed to
 * `SqlLookupItemPresentation`'s own read and write. `equals` and `hashCode` cover all six fields,
 * and `print` renders them as an indented block for a `PrettyPrinter`.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Data transfer object for SQL completion item representation
 **/
data class SqlLookupResultItem (
    val text: String,
    val position: Int,
    val priorityGroup: Int,
    val kind: SqlLookupItemKind,
    val presentation: SqlLookupItemPresentation,
    val fallbackName: String?
) : IPrintable {
    /**
     * The companion object is the marshaller, so reading and writing happen through the class name
     * without an instance.
     */
    companion object : IMarshaller<SqlLookupResultItem> {
        override val _type: KClass<SqlLookupResultItem> = SqlLookupResultItem::class

        /**
         * A new `RdId` wrapping the same constant is built on every access.
         */
        override val id: RdId get() = RdId(8964377748800023749L)

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupResultItem   {
            // Constructor arguments are evaluated left to right, so the reads happen in
            // declaration order; that order must match `write`, or every later field is read from
            // the wrong bytes.
            return SqlLookupResultItem(
                buffer.readString(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readEnum<SqlLookupItemKind>(),
                SqlLookupItemPresentation.read(ctx, buffer),
                buffer.readNullable { buffer.readString() }
            )
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupResultItem)  {
            buffer.writeString(value.text)
            buffer.writeInt(value.position)
            buffer.writeInt(value.priorityGroup)
            // The enum goes out as its ordinal and comes back through `readEnum`, so reordering
            // the constants of `SqlLookupItemKind` changes what already-encoded values mean.
            buffer.writeInt(value.kind.ordinal)
            SqlLookupItemPresentation.write(ctx, buffer, value.presentation)
            // `writeNullable` passes the string to the lambda only when `fallbackName` is
            // non-null, and `readNullable` mirrors this, so a null round-trips as null.
            buffer.writeNullable(value.fallbackName) { buffer.writeString(it) }
        }
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing the exact runtime classes means an object of any other class is never equal,
        // even one with the same field values.
        if (other == null || other::class != this::class) return false

        other as SqlLookupResultItem

        if (text != other.text) return false
        if (position != other.position) return false
        if (priorityGroup != other.priorityGroup) return false
        if (kind != other.kind) return false
        if (presentation != other.presentation) return false
        if (fallbackName != other.fallbackName) return false

        return true
    }
    /**
     * Each field is folded in as `result*31 + hash`, starting from 0; for example, after `text`
     * with hash `h` and `position` 5, `result` is `h*31 + 5`. A null `fallbackName` contributes 0.
     */
    override fun hashCode(): Int  {
        var result = 0
        result = result*31 + text.hashCode()
        result = result*31 + position.hashCode()
        result = result*31 + priorityGroup.hashCode()
        result = result*31 + kind.hashCode()
        result = result*31 + presentation.hashCode()
        result = result*31 + (fallbackName?.hashCode() ?: 0)
        return result
    }
    /**
     * Opens with a line holding the type name, prints each field on its own indented line, and
     * closes with a ")" that has no trailing newline.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlLookupResultItem (")
        printer.indent {
            print("text = "); text.print(printer); println()
            print("position = "); position.print(printer); println()
            print("priorityGroup = "); priorityGroup.print(printer); println()
            print("kind = "); kind.print(printer); println()
            print("presentation = "); presentation.print(printer); println()
            print("fallbackName = "); fallbackName.print(printer); println()
        }
        printer.print(")")
    }
}
