/*
 * Carries a text range over the rd protocol. Its marshaller writes the two offsets as ints, start
 * first, and reads them back in the same order. print lays out both fields for a pretty printer.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Range of a text by its start and end offsets
 **/
data class RdTextRange (
    val startOffset: Int,
    val endOffset: Int
) : IPrintable {
    companion object : IMarshaller<RdTextRange> {
        override val _type: KClass<RdTextRange> = RdTextRange::class

        /**
         * The reading and writing sides must both use this id for this type.
         */
        override val id: RdId get() = RdId(1849263317509823361L)

        /**
         * Kotlin evaluates constructor arguments left to right, so the first int read becomes the
         * start, matching write.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTextRange  {
            return RdTextRange(buffer.readInt(), buffer.readInt())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTextRange)  {
            buffer.writeInt(value.startOffset)
            buffer.writeInt(value.endOffset)
        }
    }
    /**
     * Prints `RdTextRange (`, then one indented line per offset, then `)`.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("RdTextRange (")
        printer.indent {
            print("startOffset = "); startOffset.print(printer); println()
            print("endOffset = "); endOffset.print(printer); println()
        }
        printer.print(")")
    }
}
