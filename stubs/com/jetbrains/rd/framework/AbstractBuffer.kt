// Stand-in for the IDE's protocol library: the buffer that protocol values are written to and read from.
package com.jetbrains.rd.framework

abstract class AbstractBuffer {
    abstract fun readByte(): Byte
    abstract fun writeByte(value: Byte)
    abstract fun readInt(): Int
    abstract fun writeInt(value: Int)
    abstract fun readString(): String
    abstract fun writeString(value: String)
}
