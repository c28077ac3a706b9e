// Stand-in for the host IDE's UI dispatcher: Dispatchers.EDT runs on the AWT event-dispatch thread.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
    override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
