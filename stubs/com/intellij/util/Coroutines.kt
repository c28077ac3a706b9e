// Stand-in for the host IDE's coroutine helpers.
package com.intellij.util

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/** Suspends until the coroutine is cancelled, then runs [action] (not cancellable itself). */
suspend fun awaitCancellationAndInvoke(action: suspend () -> Unit): Nothing {
    try {
        awaitCancellation()
    } finally {
        withContext(NonCancellable) { action() }
    }
}
