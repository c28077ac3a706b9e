// Stand-in for the IDE's protocol library: the base debugger models.
package com.jetbrains.rd.ide.model

abstract class SuspendContextModelBase

abstract class ExecutionStackModelBase

abstract class StackFrameModelBase

open class SourcePositionBase(val filename: String, val line: Int, val offset: Int)

class ComputeFramesArg(val startIndex: Int)
