/*
 * Backs a debug session with the protocol session model and creates that session.
 * createAndStartCTDebugSession builds a starter that makes a CppCTDProcess and lets the caller
 * start and show the session. It then adjusts the session UI and fires onTabClosed when the tab's
 * content goes away. For as long as the session lives, the process watches the model's suspend
 * context: each new context is wrapped and shown as paused, and a null one marks the session as
 * resumed.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.DefaultDebugProcessHandler
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.jetbrains.rd.ide.model.SuspendContextModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.debugger.BaseDebugProcessOverProtocol
import com.jetbrains.rider.debugger.IDebugProcessWithId
import com.jetbrains.rider.debugger.util.createLifetime
import com.jetbrains.rider.model.CppCTDSessionModel
import com.jetbrains.rider.model.CppCTDSuspendContextModel
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

private val LOG = Logger.getInstance(CppCTDProcess::class.java)

class CppCTDProcess(
    session: XDebugSession,
    val sessionProxy: CppCTDSessionModel,
    val project: Project,
    val sessionId: Long
) : BaseDebugProcessOverProtocol(session, sessionProxy), IDebugProcessWithId {

    // Declared before init so it is already set when init subscribes with it; it is tied to both
    // the session and the project lifetime.
    private val sessionLifetime: Lifetime = session.createLifetime(project.lifetime)

    init {
        sessionLifetime.bracketIfAlive({ logStarted(this) }, { logTerminated(this) })
        activateSession(null)
    }

    override fun getId(): Long {
        return sessionId
    }

    override fun getEditorsProvider(): XDebuggerEditorsProvider = CppCTDebuggerEditorsProvider()

    override fun doGetProcessHandler(): ProcessHandler? {
        return object : DefaultDebugProcessHandler() {
            /**
             * The handler is destroyed without asking when its tab is closed.
             */
            override fun isSilentlyDestroyOnClose() = true
        }
    }

    private fun activateSession(clientId: ClientId?) {
        LOG.info("Called activateSession, client ID: $clientId")

        // view calls back with the current value and again on every change, ending the previous lf
        // first, so each suspend context lives only until it is replaced.
        sessionProxy.suspendContext.view(sessionLifetime) { lf, base ->
            handleSuspendContextForClient(clientId, session, this, lf, base)
        }
    }

    override fun stopAsync(): Promise<in Any> {
        // Stopping is delegated to the session and reported as done at once, without waiting for
        // the backend.
        session.stop()
        return Promises.resolvedPromise()
    }

    private fun logStarted(process: CppCTDProcess) {
        LOG.debug("Session ${process.sessionId} started")
    }

    private fun logTerminated(process: CppCTDProcess) {
        LOG.debug("Session ${process.sessionId} terminated")
    }

    private fun handleSuspendContext(
        base: SuspendContextModelBase?, session: XDebugSession, lifetime: Lifetime, process: CppCTDProcess
    ) {
        if (base == null) {
            if (LOG.isTraceEnabled) {
                LOG.trace("Suspend context for session ${process.sessionId} disposed")
            }
            session.sessionResumed()
        } else {
            if (LOG.isTraceEnabled) {
                LOG.trace("Suspend context for session ${process.sessionId} created")
            }
            val ctx = base as CppCTDSuspendContextModel
            // The context gets lf, so it is torn down when the next suspend context replaces it.
            val context = CppCTDSuspendContext(session, lifetime, ctx)
            context.onPause(true)
        }
    }

    private fun handleSuspendContextForClient(
        id: ClientId?,
        session: XDebugSession,
        process: CppCTDProcess,
        lf: Lifetime,
        base: SuspendContextModelBase?
    ) {
        // Handled under the given client id, which is null for the activation in init.
        ClientId.withClientId(id) { handleSuspendContext(base, session, lf, process) }
    }
}

fun createAndStartCTDebugSession(
    project: Project,
    sessionModel: CppCTDSessionModel,
    lifetime: Lifetime,
    executionId: Long,
    xDebugStarter: (XDebuggerManager, XDebugProcessStarter) -> XDebugSession
): XDebugSession {
    val debuggerManager = XDebuggerManager.getInstance(project)

    val debugProcessStarter: XDebugProcessStarter = object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
            return CppCTDProcess(session, sessionModel, project, executionId)
        }
    }
    val session = xDebugStarter(debuggerManager, debugProcessStarter)

    // Pausing is not offered; suspension is driven by the model's suspend context.
    session.isPauseActionSupported = false

    // Brings the frames view forward when the session starts.
    session.ui.defaults.initContentAttraction("FrameContent", "startup")

    // Remove the default console tab
    val content = session.ui.findContent("ConsoleContent")
    if (content != null) {
        session.ui.removeContent(content, true)
    }

    // Fires onTabClosed once the tab's content manager is disposed, but only while the caller's
    // lifetime is still alive, so nothing is sent after the model has gone.
    Disposer.register(session.ui.contentManager, object : Disposable {
        override fun dispose() {
            lifetime.executeIfAlive { sessionModel.onTabClosed.fire() }
        }
    })

    return session
}
