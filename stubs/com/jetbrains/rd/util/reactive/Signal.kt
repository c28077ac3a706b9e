// Stand-in for the IDE's protocol library: a signal that hands each fired value to its handlers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Signal<T> {
    private val handlers = ArrayList<(T) -> Unit>()

    fun fire(value: T) = handlers.toList().forEach { it(value) }

    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        handlers += handler
        lifetime.onTermination { handlers -= handler }
    }
}

fun Signal<Unit>.fire() = fire(Unit)
