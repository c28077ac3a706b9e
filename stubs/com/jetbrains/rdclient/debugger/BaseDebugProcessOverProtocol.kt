// Stand-in for the IDE's front end: the base of a debug process driven by a protocol model.
package com.jetbrains.rdclient.debugger

import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession

abstract class BaseDebugProcessOverProtocol(session: XDebugSession, val sessionModel: Any) : XDebugProcess(session)
