package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.IPrintable

///base of the requests sent for a SQL text: request id, dialect and the text itself
abstract class SqlRequestArgs (
    val id: kotlin.String?,
    val dialectId: kotlin.String,
    val text: kotlin.String
) : IPrintable
