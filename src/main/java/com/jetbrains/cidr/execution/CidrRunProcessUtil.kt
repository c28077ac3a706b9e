package com.jetbrains.cidr.execution

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.progress.ProgressIndicator

object CidrRunProcessUtil {
  /**
   * Starts [handler] and waits for its end, at most [timeout] milliseconds; the process is destroyed
   * on timeout or when [indicator] is cancelled. Returns the captured output.
   */
  @JvmStatic
  fun runProcess(handler: BaseProcessHandler<*>, indicator: ProgressIndicator?, timeout: Int): ProcessOutput {
    val output = ProcessOutput()
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(text: String, isStderr: Boolean) =
        if (isStderr) output.appendStderr(text) else output.appendStdout(text)
    })
    handler.startNotify()
    val deadline = System.currentTimeMillis() + timeout
    while (!handler.waitFor(10)) {
      when {
        indicator?.isCanceled == true -> output.isCancelled = true
        System.currentTimeMillis() >= deadline -> output.isTimeout = true
        else -> continue
      }
      handler.destroyProcess()
      handler.waitFor()
    }
    output.exitCode = handler.exitCode!!
    return output
  }
}
