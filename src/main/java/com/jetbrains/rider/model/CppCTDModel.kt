package com.jetbrains.rider.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ComputeFramesArg
import com.jetbrains.rd.ide.model.ExecutionStackModelBase
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rd.ide.model.StackFrameModelBase
import com.jetbrains.rd.ide.model.SuspendContextModelBase
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * The C++ time-travel debugger's part of the solution model: the debug sessions the backend
 * announces, by id.
 */
class CppCTDModel {
    val sessions = ViewableMap<Int, CppCTDSessionModel>()
}

val Solution.cppCTDModel: CppCTDModel
    get() = getOrCreateExtension("cppCTDModel", ::CppCTDModel)

/**
 * One debug session: the backend sets the suspend context and whether a stop lies behind; the
 * front end sends the debugger actions, restart and tab closing; the backend tells when the
 * evaluation has finished.
 */
class CppCTDSessionModel(val id: Int, val name: String) {
    val suspendContext = Property<SuspendContextModelBase?>(null)
    val hasStepBack = OptProperty<Boolean>()
    val debuggerAction = Signal<CppCTDStepBackwardActionModel>()
    val restart = Signal<Unit>()
    val onEvaluationFinished = Signal<Unit>()
    val onTabClosed = Signal<Unit>()
}

class CppCTDSuspendContextModel(val activeStack: CppCTDExecutionStackModel?) : SuspendContextModelBase()

class CppCTDExecutionStackModel(val displayName: String, val topFrame: CppCTDStackFrameModel?) : ExecutionStackModelBase() {
    val computeFrames = RdCall<ComputeFramesArg, List<StackFrameModelBase>>()
}

class CppCTDStackFrameModel(val text: RichAttributedTextModel, val sourcePosition: SourcePositionBase?) : StackFrameModelBase() {
    val computeLocals = RdCall<Unit, List<CppCTDValueModel>>()
}

class CppCTDValueModel(
    val name: String,
    val type: String?,
    val value: RichAttributedTextModel,
    val hasChildren: Boolean,
    val position: SourcePositionBase?
) {
    val computeChildren = RdCall<CppCTDComputeChildrenArg, List<CppCTDValueModel>>()
}

class CppCTDComputeChildrenArg

class CppCTDStepBackwardActionModel
