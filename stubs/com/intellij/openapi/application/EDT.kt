// Stand-in for the host IDE's coroutine dispatcher of the UI thread: runs on the AWT event thread.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
    override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
