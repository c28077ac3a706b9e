package com.jetbrains.resharper.model

/**
 * Kind of a SQL completion item. It goes over the wire as its ordinal, so new constants go last.
 **/
enum class SqlLookupItemKind {
    Keyword,
    Table,
    Column,
    Function,
    Schema,
    Variable
}
