package com.jetbrains.rider.cpp.ctd

import com.intellij.xdebugger.impl.actions.DebuggerActionHandler

/**
 * Base of the handlers of the C++ time-travel debugger's actions.
 */
abstract class CTDDebuggerActionHandler : DebuggerActionHandler()
