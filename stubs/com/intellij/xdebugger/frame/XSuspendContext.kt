// Stand-in for the host IDE's debugger framework: a suspend context and its execution stacks.
package com.intellij.xdebugger.frame

abstract class XSuspendContext {
    open fun getActiveExecutionStack(): XExecutionStack? = null
}

abstract class XExecutionStack(val displayName: String) {
    abstract fun getTopFrame(): XStackFrame?

    abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)

    interface XStackFrameContainer {
        fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
        fun errorOccurred(errorMessage: String)
    }
}
