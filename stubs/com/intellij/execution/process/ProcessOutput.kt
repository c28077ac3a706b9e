// Stand-in for the host IDE's captured process output: standard output and error, exit code, and
// whether the run timed out or was cancelled.
package com.intellij.execution.process

class ProcessOutput {
    private val out = StringBuffer()
    private val err = StringBuffer()
    val stdout: String get() = out.toString()
    val stderr: String get() = err.toString()
    var exitCode: Int = -1
    var isTimeout: Boolean = false
    var isCancelled: Boolean = false

    fun appendStdout(text: String) { out.append(text) }
    fun appendStderr(text: String) { err.append(text) }
}
