package com.jetbrains.rider.cpp.ctd

import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.RichAttributedTextPart
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.cpp.fileType.CppSourceFileType
import com.jetbrains.rider.model.CppCTDExecutionStackModel
import com.jetbrains.rider.model.CppCTDSessionModel
import com.jetbrains.rider.model.CppCTDStackFrameModel
import com.jetbrains.rider.model.CppCTDSuspendContextModel
import com.jetbrains.rider.model.CppCTDValueModel
import com.jetbrains.rider.model.cppCTDModel
import com.jetbrains.rider.projectView.solution
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CppCTDTest {
    private val project = Project("test")
    /**
     * Line starts are offset 0, 13 and 26: "int main() {\n" and "  int a = 1;\n" each take 13
     * characters. The position tests at the end rely on these offsets.
     */
    private val source = File.createTempFile("ctd", ".cpp").apply { writeText("int main() {\n  int a = 1;\n  return a;\n}\n"); deleteOnExit() }
    private fun text(s: String) = RichAttributedTextModel(listOf(RichAttributedTextPart(s)))
    private fun frame(name: String, line: Int) = CppCTDStackFrameModel(text(name), SourcePositionBase(source.path, line, 0))
    private val frames = listOf(frame("f()", 1), frame("main()", 2))
    /**
     * Answers a frame request with the frames from its start index on, so a request from index 1
     * gets only main().
     */
    private val stack = CppCTDExecutionStackModel("stack", frames[0]).apply { computeFrames.set { frames.drop(it.startIndex) } }
    private val sessionModel = CppCTDSessionModel(7, "run")

    /**
     * The suspend context is set before the session is added to sessions, so the session is
     * announced already holding its stop.
     */
    private fun open(): XDebugSessionImpl {
        val model = project.solution.cppCTDModel
        CppCTDHost.ProtocolListener().extensionCreated(project.lifetime, ClientProjectSession(project), model)
        sessionModel.suspendContext.value = CppCTDSuspendContextModel(stack)
        model.sessions[7] = sessionModel
        // Exactly one debug session must exist; single() fails otherwise.
        return XDebuggerManager.getInstance(project).debugSessions.single() as XDebugSessionImpl
    }

    // The event's context component sits inside the given session's tab, or in no tab.
    private fun enabled(action: AnAction, session: XDebugSessionImpl?, perform: Boolean = false): Boolean {
        // Adding the panel to the tab's component is what lets the action find the session; with a
        // null session the panel has no parent.
        val component = JPanel().also { session?.runContentDescriptor?.component?.add(it) }
        // The data context answers only the context component key and gives null for every other
        // key.
        val event = AnActionEvent(project, DataContext { if (it == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) component else null })
        action.update(event)
        // actionPerformed runs whenever perform is true, even if update disabled the action, so
        // tests can check that a disabled action fires nothing.
        if (perform) action.actionPerformed(event)
        return event.presentation.isEnabled
    }

    /**
     * The future completes with the first batch of frames, whatever the last flag says, or fails
     * with the error message.
     */
    private fun framesOf(stack: XExecutionStack, from: Int) = CompletableFuture<List<XStackFrame>>().also { done ->
        stack.computeStackFrames(from, object : XExecutionStack.XStackFrameContainer {
            override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) { done.complete(stackFrames) }
            override fun errorOccurred(errorMessage: String) { done.completeExceptionally(Exception(errorMessage)) }
        })
    }

    /**
     * isObsolete lets a test give the frame a node that is no longer wanted.
     */
    private fun childrenOf(compute: (XCompositeNode) -> Unit, obsolete: Boolean = false) = CompletableFuture<List<XNamedValue>>().also { done ->
        compute(object : XCompositeNode {
            override val isObsolete = obsolete
            override fun addChildren(children: XValueChildrenList, last: Boolean) { done.complete(children.values) }
            override fun setErrorMessage(errorMessage: String) { done.completeExceptionally(Exception(errorMessage)) }
        })
    }

    /**
     * The timeout makes a callback that never comes fail the test instead of hanging it.
     */
    private fun <T> CompletableFuture<T>.await(): T = get(5, TimeUnit.SECONDS)
    /**
     * Returns the message of the exception that completed the future, unwrapped from
     * ExecutionException.
     */
    private fun CompletableFuture<*>.error() = assertThrows<ExecutionException> { await() }.cause!!.message

    /**
     * Joins the text fragments and drops their attributes and the icon.
     */
    private fun render(frame: XStackFrame): String {
        val text = StringBuilder()
        frame.customizePresentation(object : com.intellij.ui.ColoredTextContainer {
            override var icon: Icon? = null
            override fun append(fragment: String, attributes: com.intellij.ui.SimpleTextAttributes) { text.append(fragment) }
        })
        return text.toString()
    }

    @Test
    fun `announced session opens a tab paused with its frames`() {
        val session = open()
        assertTrue(session.isPaused)
        // The session id can be recovered from the tab's component.
        assertEquals(7, CppCTDHost.getSessionId(session.runContentDescriptor.component))
        assertEquals(7L, (session.debugProcess as CppCTDProcess).getId())
        assertNull(session.ui.findContent("ConsoleContent"))
        val frames = framesOf(session.suspendContext!!.getActiveExecutionStack()!!, 0).await()
        assertEquals(listOf("f() (${source.name}:2)", "main() (${source.name}:3)"), frames.map { render(it) })
    }

    @Test
    fun `locals and their children`() {
        val child = CppCTDValueModel("x", "int", text("3"), false, null)
        val local = CppCTDValueModel("p", "Point", text("{x=3}"), true, null).apply { computeChildren.set { listOf(child) } }
        frames[0].computeLocals.set { listOf(local) }
        // Builds a stack frame directly from the model, with no debug session.
        val value = childrenOf(CppCTDStackFrame(project.lifetime, frames[0])::computeChildren).await().single()
        var shown = ""
        value.computePresentation(object : XValueNode {
            override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
                presentation.renderValue(object : XValuePresentation.XValueTextRenderer {
                    override fun renderValue(value: String) { shown += value }
                    override fun renderValue(value: String, key: TextAttributesKey) { shown += value }
                })
                // Records the type, the rendered value text and whether the node can be expanded,
                // for example "Point {x=3} true".
                shown = "${presentation.getType()} $shown $hasChildren"
            }
        }, XValuePlace.TREE)
        assertEquals("Point {x=3} true", shown)
        // Expanding the value asks the local's own children handler.
        assertEquals(listOf("x"), childrenOf(value::computeChildren).await().map { it.name })
    }

    @Test
    fun `step backward is enabled while paused with a stop behind, and fires the action`() {
        val session = open()
        val action = CppCTDStepBackwardAction()
        var fired = 0
        sessionModel.debuggerAction.advise(project.lifetime) { fired++ }
        // Disabled before hasStepBack has ever been set.
        assertFalse(enabled(action, session))
        sessionModel.hasStepBack.set(false)
        assertFalse(enabled(action, session))
        sessionModel.hasStepBack.set(true)
        // Disabled when the event comes from outside any session tab, even with a stop behind.
        assertFalse(enabled(action, null))
        assertTrue(enabled(action, session, perform = true))
        assertEquals(1, fired)
        // With no suspend context the session is not paused, so the action is disabled again.
        sessionModel.suspendContext.value = null
        assertFalse(enabled(action, session))
    }

    @Test
    fun `restart fires for the session of the tab`() {
        val session = open()
        var fired = 0
        sessionModel.restart.advise(project.lifetime) { fired++ }
        // Performing the action from outside a tab fires nothing; the single count below comes
        // from the tab case.
        assertFalse(enabled(CppCTRestartAction(), null, perform = true))
        assertTrue(enabled(CppCTRestartAction(), session, perform = true))
        assertEquals(1, fired)
    }

    @Test
    fun `finished evaluation stops the session and closing the tab tells the backend`() {
        val session = open()
        var closed = 0
        sessionModel.onTabClosed.advise(project.lifetime) { closed++ }
        // The backend's evaluation-finished signal stops the session.
        sessionModel.onEvaluationFinished.fire()
        assertTrue(session.isStopped)
        // Removing the tab's run content fires onTabClosed exactly once.
        RunContentManager.getInstance(project).removeRunContent(session.runContentDescriptor)
        assertEquals(1, closed)
    }

    @Test
    fun `expression editor document is a C++ document of the expression`() {
        val provider = CppCTDebuggerEditorsProvider()
        assertEquals(CppSourceFileType, provider.fileType)
        assertEquals("a + 1", provider.createDocument(project, XExpression("a + 1"), null, EvaluationMode.EXPRESSION).text)
    }

    @Test
    fun `frames from a later index and a failing request`() {
        // Wraps the stack model directly, without opening a session.
        val executionStack = CppCTDExecutionStack(stack, project.lifetime)
        assertEquals(listOf("main() (${source.name}:3)"), framesOf(executionStack, 1).await().map { render(it) })
        // The handler's exception message reaches the frame container unchanged.
        stack.computeFrames.set { error("no frames") }
        assertEquals("no frames", framesOf(executionStack, 0).error())
    }

    @Test
    fun `failing locals are reported to the node and an obsolete node gets nothing`() {
        var requests = 0
        frames[0].computeLocals.set { requests++; error("gone") }
        val frame = CppCTDStackFrame(project.lifetime, frames[0])
        // The obsolete node is asked first. It is never completed and causes no backend request,
        // so the count of 1 comes from the second node alone.
        val obsolete = childrenOf(frame::computeChildren, obsolete = true)
        assertEquals("Failed to compute locals: gone", childrenOf(frame::computeChildren).error())
        assertFalse(obsolete.isDone)
        assertEquals(1, requests)
    }

    @Test
    fun `source position by offset, else by line`() {
        val byOffset = SourcePositionBase(source.path, 3, 15).toXSourcePosition()!!
        assertEquals(1, byOffset.line)
        val byLine = SourcePositionBase(source.path, 2, 0).toXSourcePosition()!!
        assertEquals(2 to 26, byLine.line to byLine.offset)
        // A file that does not exist gives no position.
        assertNull(SourcePositionBase(source.path + ".missing", 2, 0).toXSourcePosition())
    }
}
