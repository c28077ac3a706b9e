// The example's ctd command: plays the host IDE for the C++ time-travel debugger front end.
package example

import backend.RecordedRunBackend
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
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
import com.jetbrains.rider.cpp.ctd.CppCTDHost
import com.jetbrains.rider.cpp.ctd.CppCTDStepBackwardAction
import com.jetbrains.rider.cpp.ctd.CppCTRestartAction
import com.jetbrains.rider.model.cppCTDModel
import com.jetbrains.rider.projectView.solution
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JPanel

/**
 * Builds a debug session from the recording named by args[0], then takes each later argument as
 * one user step and reprints the tab's state after it. An unknown word stops the run through
 * error().
 */
fun ctdCommand(args: List<String>) {
    val project = Project("ctd")
    val model = project.solution.cppCTDModel
    // The listener is attached to the model before the backend starts. The next steps expect
    // exactly one debug session to exist by then, because single() throws if there are none or
    // several.
    CppCTDHost.ProtocolListener().extensionCreated(project.lifetime, ClientProjectSession(project), model)
    val backend = RecordedRunBackend(model, File(args[0]))
    backend.start()

    // The cast gives access to runContentDescriptor and ui, which the tab checks and the content
    // list below need.
    val session = XDebuggerManager.getInstance(project).debugSessions.single() as XDebugSessionImpl
    val tab = session.runContentDescriptor
    // A component inside the tab (its toolbar) is the actions' context component.
    val toolbar = JPanel().also { tab.component.add(it) }
    val stepBackward = CppCTDStepBackwardAction()
    val restart = CppCTRestartAction()
    // Each call builds a fresh event and runs update() on it at once, so isEnabled shows the
    // action's state at that moment. The DataContext answers only the CONTEXT_COMPONENT key, with
    // the toolbar panel, and returns null for every other key.
    fun event(action: AnAction) = AnActionEvent(project, DataContext { if (it == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) toolbar else null })
        .also { action.update(it) }

    fun show() {
        // Once the tab is closed, the session itself is not queried again. Instead the backend
        // session id is looked up in model.sessions to report whether it survived the close.
        if (tab !in RunContentManager.getInstance(project).allDescriptors) {
            println("Tab \"${tab.displayName}\" closed; backend session ${backend.session.id} ${if (model.sessions[backend.session.id] == null) "ended" else "still open"}")
            return
        }
        // Stopped is tested before paused, so a session that reports both shows as "stopped".
        val state = if (session.isStopped) "stopped" else if (session.isPaused) "paused" else "running"
        println("Debug tab \"${tab.displayName}\" (${session.ui.contentManager.contents.joinToString { it.id }}): $state")
        // A stack is printed only when a suspend context and an active stack both exist, that is
        // while the session is suspended.
        session.suspendContext?.getActiveExecutionStack()?.let { printStack(it) }
        // Prints both actions on one line. For example: "Step Back: enabled, Restart: disabled",
        // with the texts taken from each action's template presentation.
        println("  " + listOf(stepBackward, restart).joinToString { "${it.templatePresentation.text}: " + if (event(it).presentation.isEnabled) "enabled" else "disabled" })
    }

    show()
    val provider = session.debugProcess.getEditorsProvider()
    // Asks the debug process's editors provider for an expression document built from a fixed
    // expression, to show which file type it uses.
    val document = provider.createDocument(project, XExpression("corner.x * corner.y"), null, EvaluationMode.EXPRESSION)
    println("  Expression editor: ${provider.fileType.name} document \"${document.text}\"")
    for (word in args.drop(1)) {
        println("> $word")
        when (word) {
            "back", "restart" -> {
                val action = if (word == "back") stepBackward else restart
                val event = event(action)
                // A disabled action is never performed; only its text and "is disabled" are
                // printed.
                if (event.presentation.isEnabled) action.actionPerformed(event) else println("${action.templatePresentation.text} is disabled")
            }
            "next" -> backend.next()
            "finish" -> backend.finish()
            "close" -> RunContentManager.getInstance(project).removeRunContent(tab)
            else -> error("unknown word: $word (next, back, restart, finish or close)")
        }
        show()
    }
}

/**
 * Creates an empty future, passes it to the callback and blocks for up to 10 seconds. get() throws
 * TimeoutException if nothing completes it, and ExecutionException if the callback completes it
 * exceptionally.
 */
private fun <T> await(request: (CompletableFuture<T>) -> Unit): T = CompletableFuture<T>().also(request).get(10, TimeUnit.SECONDS)

private fun printStack(stack: XExecutionStack) {
    val frames = await { done ->
        stack.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
            // Only the first batch is kept: CompletableFuture ignores any later complete() call.
            // The last flag is not read.
            override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) { done.complete(stackFrames) }
            override fun errorOccurred(errorMessage: String) { done.completeExceptionally(IllegalStateException(errorMessage)) }
        })
    }
    // The !! throws if the stack has no top frame.
    val top = stack.getTopFrame()!!
    // Source lines are zero-based, so 1 is added. A frame without a source position prints "null".
    println("  Paused at ${top.sourcePosition?.let { "${it.file.name}:${it.line + 1}" }} (${stack.displayName})")
    println("  Frames:")
    frames.forEach { println("    " + render(it)) }
    println("  Variables of ${render(top)}:")
    printChildren("    ", top::computeChildren)
}

/**
 * Joins the plain text of every fragment the frame appends. Text attributes and the icon are
 * dropped.
 */
private fun render(frame: XStackFrame): String {
    val text = StringBuilder()
    frame.customizePresentation(object : ColoredTextContainer {
        override var icon: Icon? = null
        override fun append(fragment: String, attributes: SimpleTextAttributes) { text.append(fragment) }
    })
    return text.toString()
}

/**
 * Prints each child value, then recurses into children that have their own children. Two spaces of
 * indent are added per level.
 */
private fun printChildren(indent: String, compute: (XCompositeNode) -> Unit) {
    val values = await<List<XNamedValue>> { done ->
        compute(object : XCompositeNode {
            override val isObsolete = false
            // As with frames, only the first children batch completes the future.
            override fun addChildren(children: XValueChildrenList, last: Boolean) { done.complete(children.values) }
            override fun setErrorMessage(errorMessage: String) { done.completeExceptionally(IllegalStateException(errorMessage)) }
        })
    }
    for (value in values) {
        value.computePresentation(object : XValueNode {
            // The recursion runs inside this callback and blocks on await until the nested
            // children arrive.
            override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
                val text = StringBuilder()
                presentation.renderValue(object : XValuePresentation.XValueTextRenderer {
                    override fun renderValue(value: String) { text.append(value) }
                    override fun renderValue(value: String, key: TextAttributesKey) { text.append(value) }
                })
                // Each line reads "name: type = value", for example "x: int = 3" after the current
                // indent.
                println("$indent${value.name}: ${presentation.getType()} = $text")
                if (hasChildren) printChildren("$indent  ", value::computeChildren)
            }
        }, XValuePlace.TREE)
    }
}
