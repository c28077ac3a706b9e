/*
 * Bundles everything a formatting request needs: the target range, the caret offset, whether only
 * indentation is changed, the line separator and three settings groups. The request id, dialect id
 * and text are passed on to `SqlRequestArgs`. The companion marshaller puts those three inherited
 * values on the wire first, then the fields declared here, and reads them back in the same order.
 * `equals`, `hashCode`, `print` and `toString` all cover the inherited values as well as this
 * class's own.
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
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

///arguments parameters to execute formatting action for a target
class SqlReformatActionArgs (
    val range: RdTextRange,
    val caretOffset: Int,
    val isIndentOnlyAction: Boolean,
    val lineSeparator: kotlin.String,
    val indentSettings: SqlIndentSettings,
    val caseSettings: SqlCaseSettings,
    val queryFormattingSettings: SqlQueryFormattingSettings,
    id: kotlin.String?,
    dialectId: kotlin.String,
    text: kotlin.String
) : SqlRequestArgs(id, dialectId, text) {
    
    /**
     * The companion object is the marshaller, so serialization goes through the class name rather
     * than an instance.
     */
    companion object : IMarshaller<SqlReformatActionArgs> {
        override val _type: KClass<SqlReformatActionArgs> = SqlReformatActionArgs::class
        
        /**
         * Each access builds a new `RdId` from the same constant.
         */
        override val id: RdId get() = RdId(7202813842701588440L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlReformatActionArgs  {
            // The inherited values are read first even though the constructor lists them last.
            // Reading into locals keeps the wire order independent of the argument order.
            val id = buffer.readNullable { buffer.readString() }
            // Unlike `id`, `dialectId` and `text` are always present, so they are read without a
            // nullability marker.
            val dialectId = buffer.readString()
            val text = buffer.readString()
            // Nested types consume their own bytes through their marshallers, so a change to their
            // layout shifts every field read after them.
            val range = RdTextRange.read(ctx, buffer)
            val caretOffset = buffer.readInt()
            val isIndentOnlyAction = buffer.readBool()
            val lineSeparator = buffer.readString()
            val indentSettings = SqlIndentSettings.read(ctx, buffer)
            val caseSettings = SqlCaseSettings.read(ctx, buffer)
            val queryFormattingSettings = SqlQueryFormattingSettings.read(ctx, buffer)
            // The locals are rearranged here to match the constructor, which takes this class's
            // own fields before the three inherited ones.
            return SqlReformatActionArgs(range, caretOffset, isIndentOnlyAction, lineSeparator, indentSettings, caseSettings, queryFormattingSettings, id, dialectId, text)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlReformatActionArgs)  {
            // Each write mirrors the read at the same position; adding a field means inserting it
            // at the same point in both methods.
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeInt(value.caretOffset)
            // `isIndentOnlyAction` is written with `writeBool` and read back with `readBool`.
            buffer.writeBool(value.isIndentOnlyAction)
            buffer.writeString(value.lineSeparator)
            SqlIndentSettings.write(ctx, buffer, value.indentSettings)
            SqlCaseSettings.write(ctx, buffer, value.caseSettings)
            SqlQueryFormattingSettings.write(ctx, buffer, value.queryFormattingSettings)
        }
        
        
    }
    /**
     * All ten values are compared, the three inherited ones included, so two requests that differ
     * only in `id` are not equal.
     */
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // The exact class match means a plain `SqlRequestArgs`, or any other subclass, with the
        // same values is never equal to this object.
        if (other == null || other::class != this::class) return false
        
        other as SqlReformatActionArgs
        
        if (range != other.range) return false
        if (caretOffset != other.caretOffset) return false
        if (isIndentOnlyAction != other.isIndentOnlyAction) return false
        if (lineSeparator != other.lineSeparator) return false
        if (indentSettings != other.indentSettings) return false
        if (caseSettings != other.caseSettings) return false
        if (queryFormattingSettings != other.queryFormattingSettings) return false
        // A null `id` equals only another null `id`.
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    /**
     * Uses the same ten values as `equals`, so equal objects give equal hashes. Each value is
     * folded in as `result*31 + hash` starting from 0, and a null `id` contributes 0.
     */
    override fun hashCode(): Int  {
        var result = 0
        result = result*31 + range.hashCode()
        result = result*31 + caretOffset.hashCode()
        result = result*31 + isIndentOnlyAction.hashCode()
        result = result*31 + lineSeparator.hashCode()
        result = result*31 + indentSettings.hashCode()
        result = result*31 + caseSettings.hashCode()
        result = result*31 + queryFormattingSettings.hashCode()
        result = result*31 + (id?.hashCode() ?: 0)
        result = result*31 + dialectId.hashCode()
        result = result*31 + text.hashCode()
        return result
    }
    /**
     * A single-line `PrettyPrinter` is filled by `print`, so the string keeps the field order of
     * `print` on one line.
     */
    override fun toString() : kotlin.String{
        val printer = PrettyPrinter().singleLine()
        print(printer)
        return printer.toString()
    }
    /**
     * Own fields are printed first and the inherited `id`, `dialectId` and `text` last, the same
     * order `equals` uses.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlReformatActionArgs (")
        printer.indent {
            print("range = "); range.print(printer); println()
            print("caretOffset = "); caretOffset.print(printer); println()
            print("isIndentOnlyAction = "); isIndentOnlyAction.print(printer); println()
            print("lineSeparator = "); lineSeparator.print(printer); println()
            print("indentSettings = "); indentSettings.print(printer); println()
            print("caseSettings = "); caseSettings.print(printer); println()
            print("queryFormattingSettings = "); queryFormattingSettings.print(printer); println()
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        // The closing ")" has no newline after it, so an enclosing printer can continue on the
        // same line.
        printer.print(")")
    }
}
