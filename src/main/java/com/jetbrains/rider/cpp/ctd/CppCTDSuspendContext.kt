/*
 * Links a CppCTDSuspendContextModel to the debug session. onPause reports the paused position to
 * the session, and the active stack is built on demand from the model.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.rd.ide.model.ExecutionStackModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.CppCTDExecutionStackModel
import com.jetbrains.rider.model.CppCTDSuspendContextModel

class CppCTDSuspendContext(private val session: XDebugSession, private val lifetime: Lifetime, private val model: CppCTDSuspendContextModel): XSuspendContext() {
     /**
      * The session is assumed to be an XDebugSessionImpl; attract is passed straight to
      * positionReached.
      */
     fun onPause(attract: Boolean) = (session as XDebugSessionImpl).positionReached(this, attract)

    override fun getActiveExecutionStack(): XExecutionStack? =
            model.activeStack?.toExecutionStack()

    private fun ExecutionStackModelBase.toExecutionStack() =
            CppCTDExecutionStack(this as CppCTDExecutionStackModel, lifetime)


}
