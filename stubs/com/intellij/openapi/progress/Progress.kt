// Stand-in for the host IDE's progress and cancellation API, over kotlinx-coroutines: blocking code
// run by blockingContext sees its coroutine's context (job and progress indicator) on its thread.
package com.intellij.openapi.progress

import com.intellij.openapi.util.ThrowableComputable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

private val threadContext = ThreadLocal<CoroutineContext>()
private val threadIndicator = ThreadLocal<ProgressIndicator>()

private inline fun <V, T> ThreadLocal<V>.withValue(value: V?, action: () -> T): T {
    val old = get()
    set(value)
    try {
        return action()
    } finally {
        set(old)
    }
}

class ProgressIndicator : AbstractCoroutineContextElement(ProgressIndicator) {
    @Volatile var text: String? = null
    @Volatile var isCanceled: Boolean = false
        private set

    fun cancel() { isCanceled = true }

    companion object Key : CoroutineContext.Key<ProgressIndicator>
}

object ProgressManager {
    @JvmStatic
    fun getGlobalProgressIndicator(): ProgressIndicator? = threadIndicator.get()
}

object Cancellation {
    @JvmStatic
    fun <T, E : Throwable> computeInNonCancelableSection(computable: ThrowableComputable<T, E>): T =
        threadContext.withValue((threadContext.get() ?: EmptyCoroutineContext) + NonCancellable) { computable.compute() }
}

/** Runs [action] blocking this thread, as a child of this thread's job and with its indicator. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
    val context = (threadContext.get() ?: EmptyCoroutineContext).minusKey(ContinuationInterceptor)
    return runBlocking(context + (threadIndicator.get() ?: EmptyCoroutineContext), action)
}

suspend fun <T> blockingContext(action: () -> T): T = threadContext.withValue(currentCoroutineContext(), action)

suspend fun <T> blockingContextScope(action: () -> T): T = coroutineScope { blockingContext(action) }

/** Runs [action] with the indicator of this thread's coroutine context as its global indicator. */
fun <T> blockingContextToIndicator(action: () -> T): T = threadIndicator.withValue(threadContext.get()?.get(ProgressIndicator), action)

suspend fun checkCanceled() = currentCoroutineContext().ensureActive()
