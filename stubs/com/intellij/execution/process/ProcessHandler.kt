// Stand-in for the host IDE's process handler: the process behind a run tab.
package com.intellij.execution.process

abstract class ProcessHandler {
    var isProcessTerminated = false
        private set

    open fun isSilentlyDestroyOnClose() = false

    open fun destroyProcess() {
        isProcessTerminated = true
    }
}
