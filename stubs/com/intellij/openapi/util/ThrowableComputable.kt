// Stand-in for the host IDE's computation that may throw.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
    @Throws(Throwable::class)
    fun compute(): T
}
