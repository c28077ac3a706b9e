// Stand-in for the IDE's protocol library: reading and writing booleans, enums and nullable values.
package com.jetbrains.rd.framework

fun AbstractBuffer.readBool() = readByte() != 0.toByte()

fun AbstractBuffer.writeBool(value: Boolean) = writeByte(if (value) 1 else 0)

inline fun <reified T : Enum<T>> AbstractBuffer.readEnum(): T = enumValues<T>()[readInt()]

inline fun <T : Any> AbstractBuffer.readNullable(inner: () -> T): T? = if (readBool()) inner() else null

inline fun <T : Any> AbstractBuffer.writeNullable(value: T?, inner: (T) -> Unit) {
    writeBool(value != null)
    if (value != null) inner(value)
}
