// The example's `host` command: runs processes on the local host machine and queries it, as the
// IDE does through the coroutine helpers, and prints what a user would see.
package example

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.AllCompatiblePreferredPlatformBuildForSdkBuild
import com.jetbrains.cidr.execution.execOnIO
import com.jetbrains.cidr.execution.runComputableWithModalProgressBlocking
import com.jetbrains.cidr.execution.runOnEDT
import com.jetbrains.cidr.execution.runWithContextPropagationAndIndicator
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import com.jetbrains.cidr.execution.withProcessHandleDestroy
import com.jetbrains.cidr.system.LocalHost
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only ExecutionException is turned into an "error:" line; any other exception propagates.
 */
fun hostCommand(args: List<String>) {
    try {
        hostWord(args.firstOrNull(), args.drop(1))
    } catch (e: ExecutionException) {
        println("error: ${e.message}")
    }
}

/**
 * A missing or unknown word falls through to the usage text.
 */
private fun hostWord(word: String?, rest: List<String>) {
    val host = LocalHost.INSTANCE
    when (word) {
        "run" -> {
            // rest[0] is the timeout in milliseconds; the command is everything after it.
            val command = rest.drop(1)
            // The block runs under a modal progress, and its result becomes output.
            val output = runComputableWithModalProgressBlocking(Project("example"), "Running ${command.joinToString(" ")}") {
                runWithContextPropagationAndIndicator {
                    val indicator = ProgressManager.getGlobalProgressIndicator()
                    println("[progress] ${indicator?.text}")
                    // The indicator may be null; it is passed on to runProcess together with the
                    // timeout.
                    host.runProcess(GeneralCommandLine(command), indicator, rest[0].toInt())
                }
            }
            // The result is printed from a block handed to runOnEDT.
            runOnEDT {
                if (output.isTimeout) println("timed out after ${rest[0]} ms, process destroyed")
                println("exit code: ${output.exitCode}")
                printLines("out", output.stdout)
                printLines("err", output.stderr)
            }
        }
        "cancel" -> runBlocking {
            lateinit var handler: BaseProcessHandler<*>
            // StringBuffer's methods are synchronized, so appends from the listener are
            // serialized.
            val seen = StringBuffer()
            val exitCode = withTimeoutOrNull(rest[0].toLong()) {
                withProcessHandleDestroy({ host.createProcess(GeneralCommandLine(rest.drop(1)), false, false).also { handler = it } }) { h ->
                    h.addProcessListener(object : ProcessListener {
                        override fun onTextAvailable(text: String, isStderr: Boolean) { seen.append(text) }
                    })
                    // The listener is added before startNotify, so output from the start of the
                    // process reaches it.
                    h.startNotify()
                    // Polls every 10 ms. Because delay suspends, the timeout can cancel the wait
                    // here.
                    while (!h.isProcessTerminated) delay(10)
                    h.exitCode
                }
            }
            println(if (exitCode == null) "cancelled after ${rest[0]} ms" else "ended before the cancellation")
            // waitFor(5000) prints whether the process ended within 5 seconds after the
            // cancellation.
            println("process ended: ${handler.waitFor(5000)}, exit code: ${handler.exitCode}")
            printLines("out", seen.toString())
        }
        "find" -> {
            // rest[1] must be exactly "recursive" for a recursive search; any other value means
            // flat. The extensions from rest[2] on are passed as varargs.
            val files = execOnIO { host.findFilesWithExtension(Path.of(rest[0]), rest[1] == "recursive", *rest.drop(2).toTypedArray()) }
            // Sorting the path strings keeps the output stable whatever order the host returns.
            if (files.isEmpty()) println("no files") else files.map { it.toString() }.sorted().forEach(::println)
        }
        "canonical" -> {
            // The flag is recognised only as the first argument.
            val resolve = rest.firstOrNull() == "--resolve-symlinks"
            val paths = if (resolve) rest.drop(1) else rest
            // zip pairs each input with its result. If the host returns fewer results, the extra
            // inputs are silently dropped.
            paths.zip(host.toCanonicalPath(paths, resolve)).forEach { (path, canonical) -> println("$path -> $canonical") }
        }
        "name" -> println("${host.name} (OS: ${host.os}, host id: ${host.hostId})")
        "signal" -> {
            val handler = host.createProcess(GeneralCommandLine("sleep", "30"), false, false)
            handler.startNotify()
            // The pid is narrowed from Long to Int for sendSignal.
            val pid = handler.process.pid().toInt()
            println("sent ${rest[0]} to process $pid (sleep 30): kill exit code ${host.sendSignal(pid, rest[0], handler.process)}")
            // Gives the signal 2 seconds. Otherwise the tree is killed, and the result of a
            // further 5-second wait is printed.
            if (handler.waitFor(2000)) println("process ended, exit code: ${handler.exitCode}")
            else println("process still running after 2 s; killed: ${host.killProcessTree(handler).let { handler.waitFor(5000) }}")
        }
        "runtimes" -> AllCompatiblePreferredPlatformBuildForSdkBuild.Provider.get()
            .filterRuntimesWithAvailablePlatforms(rest.map(::SimulatorRuntime)).forEach { println(it.name) }
        else -> println("host words: run <timeout ms> <command...> | cancel <after ms> <command...> | find <folder> flat|recursive <ext...> | " +
            "canonical [--resolve-symlinks] <path...> | name | signal <SIGNAL> | runtimes <runtime...>")
    }
}

/**
 * Empty text prints nothing. Trailing newlines are trimmed first, so "a\nb\n" prints "out: a" and
 * "out: b" with no empty last line.
 */
private fun printLines(prefix: String, text: String) {
    if (text.isNotEmpty()) text.trimEnd('\n').lines().forEach { println("$prefix: $it") }
}
