// Stand-in for the IDE's protocol library: a buffer over a growing byte array; reads start at the front.
package com.jetbrains.rd.framework

import java.nio.ByteBuffer

class ByteArrayBuffer(private var bytes: ByteArray = ByteArray(0)) : AbstractBuffer() {
    private var size = bytes.size
    private var position = 0

    private fun put(data: ByteArray) {
        if (size + data.size > bytes.size) bytes = bytes.copyOf(maxOf(2 * bytes.size, size + data.size))
        data.copyInto(bytes, size)
        size += data.size
    }

    private fun take(count: Int): ByteArray {
        if (position + count > size) throw IndexOutOfBoundsException("read past the end of the buffer at $position")
        return bytes.copyOfRange(position, position + count).also { position += count }
    }

    override fun readByte() = take(1)[0]
    override fun writeByte(value: Byte) = put(byteArrayOf(value))
    override fun readInt() = ByteBuffer.wrap(take(4)).int
    override fun writeInt(value: Int) = put(ByteBuffer.allocate(4).putInt(value).array())
    override fun readString() = String(take(readInt()), Charsets.UTF_8)
    override fun writeString(value: String) = value.toByteArray(Charsets.UTF_8).let { writeInt(it.size); put(it) }

    fun toByteArray(): ByteArray = bytes.copyOf(size)
}
