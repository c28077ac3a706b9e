/*
 * Exposes one stack of the protocol model to the IntelliJ debugger. The top frame comes straight
 * from the model. Further frames are requested asynchronously through the model's computeFrames
 * call and wrapped as CppCTDStackFrame objects that share the stack's lifetime.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.xdebugger.frame.XExecutionStack
import com.jetbrains.rd.ide.model.ComputeFramesArg
import com.jetbrains.rd.ide.model.StackFrameModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.CppCTDExecutionStackModel
import com.jetbrains.rider.model.CppCTDStackFrameModel
import kotlinx.coroutines.Dispatchers

class CppCTDExecutionStack(
    private val model: CppCTDExecutionStackModel,
    private val lifetime: Lifetime
) : XExecutionStack(model.displayName) {

    /**
     * Assumes every frame model is a CppCTDStackFrameModel; any other type fails the cast.
     */
    private fun toStackFrame(frame: StackFrameModelBase) = CppCTDStackFrame(
        lifetime,
        frame as CppCTDStackFrameModel
    )

    override fun getTopFrame(): CppCTDStackFrame? {
        return model.topFrame?.let { toStackFrame(it) }
    }

    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
        // Once the lifetime has ended, no request is sent and the container gets an error right
        // away.
        if (!lifetime.isAlive) {
            container.errorOccurred("Dead stack")
            return
        }
        lifetime.launch(Dispatchers.EDT) {
            try {
                val frames = model.computeFrames.startSuspending(
                    lifetime,
                    ComputeFramesArg(firstFrameIndex)
                )
                // Passing true marks this batch as the last one, so all frames from
                // firstFrameIndex on arrive at once.
                container.addStackFrames(frames.map { toStackFrame(it) }, true)
            } catch (e: Exception) {
                // Cancellation is not reported as an error.
                if (e !is ProcessCanceledException) {
                    container.errorOccurred(e.message ?: e.toString())
                }
            }
        }
    }
}
