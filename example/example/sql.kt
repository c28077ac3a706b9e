// The example's `sql` command: writes a completion item and a reformat request to the protocol's buffer,
// reads them back from the bytes and prints what was read.
package example

import com.jetbrains.rd.framework.ByteArrayBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import com.jetbrains.resharper.model.*

fun sqlCommand(args: List<String>) {
    // Eight arguments are required; the ninth, the id, is optional and becomes null when absent.
    if (args.size < 8) {
        System.err.println("usage: sql <item text> <position> <kind> <fallback name|-> <query> <range start> <range end> <caret offset> [id]")
        kotlin.system.exitProcess(2)
    }
    // args[0] serves as both the item text and its presentation text. valueOf throws
    // IllegalArgumentException for an unknown kind. "-" means no fallback name, and the Keyword
    // flag is set only when the kind is exactly "Keyword".
    val item = SqlLookupResultItem(args[0], args[1].toInt(), 0, SqlLookupItemKind.valueOf(args[2]),
        SqlLookupItemPresentation(args[0], null, args[2].lowercase(), args[2] == "Keyword"), args[3].takeIf { it != "-" })
    // Only the range, caret offset, id and query come from arguments; indent, case and formatting
    // settings are fixed.
    val request = SqlReformatActionArgs(RdTextRange(args[5].toInt(), args[6].toInt()), args[7].toInt(), false, "\n",
        SqlIndentSettings(4, 4, false), SqlCaseSettings(SqlCaseSettings.Case.Upper, SqlCaseSettings.Case.AsIs),
        SqlQueryFormattingSettings(120, true, false), args.getOrNull(8), "generic", args[4])

    val readItem = roundTrip(SqlLookupResultItem, item)
    println(PrettyPrinter().also { readItem.print(it) })
    // Compares the decoded item with the original using its equals.
    println("equal to the item written: ${readItem == item}")
    val readRequest = roundTrip(SqlReformatActionArgs, request)
    println(PrettyPrinter().also { readRequest.print(it) })
    println("toString: $readRequest")
    println("equal to the request written: ${readRequest == request}")
}

/**
 * Writes the value into a fresh buffer, prints its byte count, then decodes a new value from those
 * bytes. Each direction uses its own new SerializationCtx.
 */
private fun <T : Any> roundTrip(marshaller: IMarshaller<T>, value: T): T {
    val out = ByteArrayBuffer()
    marshaller.write(SerializationCtx(), out, value)
    val bytes = out.toByteArray()
    println("${marshaller._type.simpleName}: ${bytes.size} bytes written")
    return marshaller.read(SerializationCtx(), ByteArrayBuffer(bytes))
}
