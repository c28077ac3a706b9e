// Stand-in for the host IDE's disposer: disposing a parent disposes its children first, the last
// registered first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { ArrayList() } += child
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach { dispose(it) }
        disposable.dispose()
    }
}
