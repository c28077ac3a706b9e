// Stand-in for the host IDE's debugger framework: the debug process behind a session, its starter
// and its default process handler.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

abstract class XDebugProcess(val session: XDebugSession) {
    val processHandler: ProcessHandler by lazy { doGetProcessHandler() ?: DefaultDebugProcessHandler() }

    abstract fun getEditorsProvider(): XDebuggerEditorsProvider

    protected open fun doGetProcessHandler(): ProcessHandler? = null

    open fun stopAsync(): Promise<in Any> = Promises.resolvedPromise()
}

abstract class XDebugProcessStarter {
    abstract fun start(session: XDebugSession): XDebugProcess
}

open class DefaultDebugProcessHandler : ProcessHandler() {
    override fun startNotify() {}
    override fun destroyProcess() = notifyProcessTerminated(0)
}
