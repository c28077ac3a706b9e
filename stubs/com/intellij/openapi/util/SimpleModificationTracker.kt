// Stand-in for the host IDE's modification trackers: a counter that changes with each modification.
package com.intellij.openapi.util

interface ModificationTracker {
    val modificationCount: Long
}

open class SimpleModificationTracker : ModificationTracker {
    @Volatile private var count = 0L
    override open val modificationCount: Long get() = count

    fun incModificationCount() { count++ }
}
