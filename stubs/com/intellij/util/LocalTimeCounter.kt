// Stand-in for the host IDE's counter of modification stamps: each call gives the next value.
package com.intellij.util

import java.util.concurrent.atomic.AtomicLong

object LocalTimeCounter {
    private val counter = AtomicLong()

    @JvmStatic
    fun currentTime(): Long = counter.incrementAndGet()
}
