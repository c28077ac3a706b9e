// Stand-in for the host IDE's process handlers: startNotify starts reading a process's output and
// tells the listeners of each text and of the end; destroyProcess ends the process and its children.
package com.intellij.execution.process

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

interface ProcessListener {
    fun onTextAvailable(text: String, isStderr: Boolean) {}
    fun processTerminated(exitCode: Int) {}
}

abstract class ProcessHandler {
    protected val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)
    @Volatile var exitCode: Int? = null
        private set
    val isProcessTerminated: Boolean get() = terminated.count == 0L

    fun addProcessListener(listener: ProcessListener) { listeners += listener }
    abstract fun startNotify()
    abstract fun destroyProcess()

    /** Waits for the end of the process; true if it has ended. */
    @JvmOverloads
    fun waitFor(timeoutMillis: Long = Long.MAX_VALUE): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

    protected fun notifyProcessTerminated(exitCode: Int) {
        this.exitCode = exitCode
        listeners.forEach { it.processTerminated(exitCode) }
        terminated.countDown()
    }
}

open class BaseProcessHandler<T : Process>(val process: T, val commandLine: String) : ProcessHandler() {
    override fun startNotify() {
        val readers = listOf(process.inputStream to false, process.errorStream to true).map { (stream, isStderr) ->
            thread(isDaemon = true) {
                stream.reader().use { reader ->
                    val buffer = CharArray(4096)
                    while (true) {
                        val n = reader.read(buffer)
                        if (n < 0) break
                        val text = String(buffer, 0, n)
                        listeners.forEach { it.onTextAvailable(text, isStderr) }
                    }
                }
            }
        }
        thread(isDaemon = true) {
            val exitCode = process.waitFor()
            readers.forEach { it.join() }
            notifyProcessTerminated(exitCode)
        }
    }

    override fun destroyProcess() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }
}
