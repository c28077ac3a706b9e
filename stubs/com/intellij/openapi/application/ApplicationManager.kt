// Stand-in for the host IDE's application: the application-level service container.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
    override val serviceTag = "applicationService"
    var isUnitTestMode: Boolean = false

    private val reads = ThreadLocal.withInitial { 0 }
    private var writer: Thread? = null
    val isWriteAccessAllowed: Boolean get() = writer == Thread.currentThread()
    val isReadAccessAllowed: Boolean get() = reads.get() > 0 || isWriteAccessAllowed

    /** Runs [action] holding read access, or the single write access when [write] is set. */
    fun <T, E : Throwable> withAccess(write: Boolean, action: ReadAction.Computation<T, E>): T = synchronized(this) {
        val outer = writer
        if (write) writer = Thread.currentThread() else reads.set(reads.get() + 1)
        try { action.compute() } finally { if (write) writer = outer else reads.set(reads.get() - 1) }
    }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}
