// Stand-in for the host IDE's bean utilities: copies every read-write property of one bean to another.
package com.intellij.util.xmlb

object XmlSerializerUtil {
    @JvmStatic
    fun <T : Any> copyBean(from: T, to: T) {
        for (getter in from.javaClass.methods) {
            if (!getter.name.startsWith("get") || getter.parameterCount != 0) continue
            val setter = from.javaClass.methods.find { it.name == "set" + getter.name.drop(3) && it.parameterCount == 1 } ?: continue
            setter.invoke(to, getter.invoke(from))
        }
    }
}
