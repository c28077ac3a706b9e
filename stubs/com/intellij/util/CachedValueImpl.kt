// Stand-in for the host IDE's cached value: recomputes when a dependency's modification count moves.
package com.intellij.util

import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider

class CachedValueImpl<T>(private val provider: CachedValueProvider<T>) : CachedValue<T> {
    @Volatile private var cached: Pair<CachedValueProvider.Result<T>, List<Long>>? = null

    override val value: T
        get() {
            val c = cached
            if (c != null && c.first.dependencies.map { it.modificationCount } == c.second) return c.first.value
            val result = provider.compute()
            val counts = result.dependencies.map { it.modificationCount }
            // Without dependencies the value never recomputes; the platform logs an error then.
            cached = result to counts
            return result.value
        }
}
