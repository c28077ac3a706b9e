// Stand-in for the IDE's protocol library: a protocol to the backend, holding the models bound to it.
package com.jetbrains.rd.framework

class Protocol {
    private val extensions = HashMap<Class<*>, Any>()

    fun <T : Any> getOrCreateExtension(clazz: Class<T>, create: () -> T): T = clazz.cast(extensions.getOrPut(clazz, create))
}
