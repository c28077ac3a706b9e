// Stand-in for the host IDE's promises.
package org.jetbrains.concurrency

interface Promise<T>

object Promises {
    @JvmStatic
    fun <T> resolvedPromise(): Promise<T> = object : Promise<T> {}
}
