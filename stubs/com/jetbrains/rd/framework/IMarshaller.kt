// Stand-in for the IDE's protocol library: a protocol type's identifier and its serializer.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

class RdId(val hash: Long)

interface IMarshaller<T : Any> {
    val _type: KClass<T>
    val id: RdId
    fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
    fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}
