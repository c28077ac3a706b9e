// Stand-in for the host IDE's execution error: a process could not be created or run.
package com.intellij.execution

open class ExecutionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)
