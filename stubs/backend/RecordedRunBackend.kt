// Stand-in for the C++ time-travel debugging backend (a server that records a program's run): it
// reads a recorded run from a text file (format in README.md) and serves it as one debug session
// of the solution's CppCTDModel, from the current stop.
package backend

import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.RichAttributedTextPart
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.CppCTDExecutionStackModel
import com.jetbrains.rider.model.CppCTDModel
import com.jetbrains.rider.model.CppCTDSessionModel
import com.jetbrains.rider.model.CppCTDStackFrameModel
import com.jetbrains.rider.model.CppCTDSuspendContextModel
import com.jetbrains.rider.model.CppCTDValueModel
import java.io.File

private class RecordedValue(val name: String, val type: String, val value: String, val children: MutableList<RecordedValue> = ArrayList())

private class RecordedFrame(val text: String, val file: String, val line: Int, val locals: MutableList<RecordedValue> = ArrayList())

class RecordedRunBackend(private val model: CppCTDModel, recording: File, private val sessionId: Int = 1) {
    private val stops = parse(recording)
    val session = CppCTDSessionModel(sessionId, recording.nameWithoutExtension)
    private var currentStop = 0

    /** Announces the session, paused at the first stop. */
    fun start() {
        session.debuggerAction.advise(Lifetime.Eternal) { if (currentStop > 0) moveTo(currentStop - 1) }
        session.restart.advise(Lifetime.Eternal) { moveTo(0) }
        session.onTabClosed.advise(Lifetime.Eternal) { model.sessions.remove(sessionId) }
        moveTo(0)
        model.sessions[sessionId] = session
    }

    /** The recorded program runs on to the next stop, if one lies ahead. */
    fun next() {
        if (currentStop + 1 < stops.size) moveTo(currentStop + 1)
    }

    fun finish() = session.onEvaluationFinished.fire()

    private fun moveTo(stop: Int) {
        currentStop = stop
        session.hasStepBack.set(stop > 0)
        val frames = stops[stop].map { frameModel(it) }
        val stack = CppCTDExecutionStackModel("stop ${stop + 1} of ${stops.size}", frames.firstOrNull())
        stack.computeFrames.set { frames.drop(it.startIndex) }
        session.suspendContext.value = CppCTDSuspendContextModel(stack)
    }

    private fun frameModel(frame: RecordedFrame) =
        CppCTDStackFrameModel(text(frame.text), SourcePositionBase(frame.file, frame.line - 1, 0)).also { model ->
            model.computeLocals.set { frame.locals.map { valueModel(it) } }
        }

    private fun valueModel(value: RecordedValue): CppCTDValueModel =
        CppCTDValueModel(value.name, value.type, text(value.value), value.children.isNotEmpty(), null).also { model ->
            model.computeChildren.set { value.children.map { valueModel(it) } }
        }

    private fun text(text: String) = RichAttributedTextModel(listOf(RichAttributedTextPart(text)))

    private fun parse(file: File): List<List<RecordedFrame>> {
        val stops = ArrayList<MutableList<RecordedFrame>>()
        val open = ArrayList<Pair<Int, RecordedValue>>()
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val indent = raw.length - raw.trimStart().length
            when {
                line == "stop" -> stops += ArrayList<RecordedFrame>()
                line.startsWith("frame ") -> {
                    open.clear()
                    val at = line.substringAfterLast(" @ ")
                    val path = File(file.absoluteFile.parentFile, at.substringBeforeLast(':')).path
                    stops.last() += RecordedFrame(line.removePrefix("frame ").substringBeforeLast(" @ "), path, at.substringAfterLast(':').toInt())
                }
                else -> {
                    while (open.isNotEmpty() && open.last().first >= indent) open.removeAt(open.size - 1)
                    val value = RecordedValue(line.substringBefore(": "), line.substringAfter(": ").substringBefore(" = "), line.substringAfter(" = "))
                    (open.lastOrNull()?.second?.children ?: stops.last().last().locals) += value
                    open += indent to value
                }
            }
        }
        return stops
    }
}
