// Stand-in for the host IDE's command line: an executable and its arguments, started as a local process.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import java.io.IOException

class GeneralCommandLine(val command: List<String>) {
    constructor(vararg command: String) : this(command.toList())

    val commandLineString: String get() = command.joinToString(" ")

    @Throws(ExecutionException::class)
    fun createProcess(): Process = try {
        ProcessBuilder(command).start()
    } catch (e: IOException) {
        throw ExecutionException("Cannot run '$commandLineString': ${e.message}", e)
    }
}
