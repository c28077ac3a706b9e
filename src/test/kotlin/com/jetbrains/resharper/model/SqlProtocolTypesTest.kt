/*
 * Tests generated rd protocol types of an SQL model. Each value is written with its companion
 * marshaller, read back from a fresh buffer and compared by equality, and the pretty-printed and
 * toString forms are checked as exact text.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.ByteArrayBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class SqlProtocolTypesTest {
    /**
     * Copies the written bytes into a new buffer, so reading starts at the beginning instead of at
     * the writer's end position. Each direction gets its own SerializationCtx.
     */
    private fun <T : Any> roundTrip(marshaller: IMarshaller<T>, value: T): T {
        val out = ByteArrayBuffer()
        marshaller.write(SerializationCtx(), out, value)
        return marshaller.read(SerializationCtx(), ByteArrayBuffer(out.toByteArray()))
    }

    /**
     * The presentation carries a null typeText and the item a null fallbackName, so the base item
     * already round-trips null fields.
     */
    private val item = SqlLookupResultItem("orders", 14, 2, SqlLookupItemKind.Table,
        SqlLookupItemPresentation("orders", " (public)", null, false), null)

    /**
     * Only id and keywordCase vary, so the tests can check that a nullable string and an enum are
     * carried through serialization and take part in equality.
     */
    private fun request(id: String?, keywordCase: SqlCaseSettings.Case = SqlCaseSettings.Case.Upper) =
        SqlReformatActionArgs(RdTextRange(0, 20), 14, true, "\r\n", SqlIndentSettings(2, 8, true),
            SqlCaseSettings(keywordCase, SqlCaseSettings.Case.Lower), SqlQueryFormattingSettings(80, false, true),
            id, "generic", "select * from orders")

    @Test
    fun lookupItemReadsBackEqual() {
        assertEquals(item, roundTrip(SqlLookupResultItem, item))
        // Sets the nullable fallbackName and changes the enum kind, so a non-null optional field
        // is carried too.
        val named = item.copy(fallbackName = "orders_tbl", kind = SqlLookupItemKind.Variable)
        assertEquals(named, roundTrip(SqlLookupResultItem, named))
        // A different kind must not compare equal, which shows that equality looks at kind and is
        // not trivially true.
        assertNotEquals(item, roundTrip(SqlLookupResultItem, item.copy(kind = SqlLookupItemKind.Column)))
    }

    @Test
    fun reformatRequestReadsBackEqual() {
        assertEquals(request(null), roundTrip(SqlReformatActionArgs, request(null)))
        assertEquals(request("req-1"), roundTrip(SqlReformatActionArgs, request("req-1")))
        assertNotEquals(request(null), roundTrip(SqlReformatActionArgs, request("req-1")))
        // Differing only in keyword case must break equality.
        assertNotEquals(request(null), roundTrip(SqlReformatActionArgs, request(null, SqlCaseSettings.Case.AsIs)))
    }

    @Test
    fun printedForms() {
        // The multi-line PrettyPrinter form nests the presentation in parentheses, quotes strings
        // and prints null and enum values bare.
        assertEquals("""
            SqlLookupResultItem (
              text = "orders"
              position = 14
              priorityGroup = 2
              kind = Table
              presentation = SqlLookupItemPresentation (
                itemText = "orders"
                tailText = " (public)"
                typeText = null
                isBold = false
              )
              fallbackName = null
            )""".trimIndent(), PrettyPrinter().also { item.print(it) }.toString())
        // toString prints the same fields on one line. The line separator appears with its
        // escapes, as "\r\n".
        assertEquals("SqlReformatActionArgs ( range = RdTextRange ( startOffset = 0 endOffset = 20 ) caretOffset = 14 " +
            "isIndentOnlyAction = true lineSeparator = \"\\r\\n\" indentSettings = SqlIndentSettings ( indentSize = 2 " +
            "tabSize = 8 useTabs = true ) caseSettings = SqlCaseSettings ( keywordCase = Upper identifierCase = Lower ) " +
            "queryFormattingSettings = SqlQueryFormattingSettings ( rightMargin = 80 clauseOnNewLine = false " +
            "alignColumns = true ) id = null dialectId = \"generic\" text = \"select * from orders\" )", request(null).toString())
    }
}
