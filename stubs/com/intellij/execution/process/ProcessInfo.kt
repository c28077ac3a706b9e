// Stand-in for the host IDE's process-list entry.
package com.intellij.execution.process

data class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String)
