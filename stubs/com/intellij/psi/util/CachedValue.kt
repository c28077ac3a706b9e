// Stand-in for the host IDE's cached values: a value kept until one of its dependencies changes.
package com.intellij.psi.util

import com.intellij.openapi.util.ModificationTracker

interface CachedValue<T> {
    val value: T
}

fun interface CachedValueProvider<T> {
    fun compute(): Result<T>

    class Result<T>(val value: T, vararg dependencies: ModificationTracker) {
        val dependencies: List<ModificationTracker> = dependencies.toList()
    }
}
