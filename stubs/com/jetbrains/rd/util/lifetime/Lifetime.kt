// Stand-in for the IDE's protocol library: lifetimes, which run their termination actions (in
// reverse order) once when terminated; a nested lifetime ends with its parent.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
    private val actions = ArrayList<() -> Unit>()
    internal var alive = true

    @Synchronized
    fun onTermination(action: () -> Unit) {
        if (alive) actions += action else action()
    }

    fun executeIfAlive(action: () -> Unit) {
        if (alive) action()
    }

    fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
        if (!alive) return
        opening()
        onTermination(terminationAction)
    }

    fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

    protected fun runTermination() {
        val toRun = synchronized(this) {
            if (!alive) return
            alive = false
            actions.reversed().also { actions.clear() }
        }
        toRun.forEach { it() }
    }

    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

class LifetimeDefinition : Lifetime() {
    fun terminate() = runTermination()
}

val Lifetime.isAlive: Boolean get() = alive
