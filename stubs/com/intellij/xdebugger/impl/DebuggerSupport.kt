// Stand-in for the host IDE's debugger framework: the support that debugger actions get their
// handlers for.
package com.intellij.xdebugger.impl

object DebuggerSupport
