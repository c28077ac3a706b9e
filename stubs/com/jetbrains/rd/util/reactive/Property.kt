// Stand-in for the IDE's protocol library: properties. A view of a Property gets each value with a
// lifetime that ends when the value changes; an OptProperty may have no value yet.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Property<T>(value: T) {
    private val views = ArrayList<() -> Unit>()

    var value: T = value
        set(v) {
            field = v
            views.toList().forEach { it() }
        }

    fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
        var current: LifetimeDefinition? = null
        val show = {
            current?.terminate()
            current = lifetime.createNested().also { handler(it, value) }
        }
        views += show
        lifetime.onTermination { views -= show }
        show()
    }
}

class OptProperty<T : Any> {
    var valueOrNull: T? = null
        private set

    fun set(value: T) {
        valueOrNull = value
    }
}
