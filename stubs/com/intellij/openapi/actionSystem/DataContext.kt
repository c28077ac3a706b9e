// Stand-in for the host IDE's data context of an action: data looked up by key.
package com.intellij.openapi.actionSystem

import java.awt.Component

class DataKey<T>(val name: String)

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

object PlatformCoreDataKeys {
    val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}
