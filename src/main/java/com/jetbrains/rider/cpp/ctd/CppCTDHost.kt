/*
 * Project service that turns each session entry in the protocol model into an IntelliJ debug
 * session. The listener watches the model's session map; for every entry it logs creation and
 * removal and calls openSession with that entry's lifetime. openSession reuses a run tab tagged
 * with the same id and starts the session. It stops the session when the model reports that
 * evaluation has finished, and it tags the new tab's component with the id so later lookups can
 * find it.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.putUserData
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.CppCTDModel
import com.jetbrains.rider.model.CppCTDSessionModel
import javax.swing.JComponent

private val LOG = Logger.getInstance(CppCTDHost::class.java)

@Service(Service.Level.PROJECT)
class CppCTDHost(private val project: Project) : LifetimedService() {

    companion object {
        fun getInstance(project: Project): CppCTDHost = project.service()

        /**
         * Key under which a tab component stores its session id; getSessionId returns null when
         * the property is absent or is not an Int.
         */
        val SESSION_ID = Key<Int>("CppCTDebugSessionId")

        fun getSessionId(component: JComponent) = component.getClientProperty(SESSION_ID) as? Int
    }

    class ProtocolListener : SolutionExtListener<CppCTDModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: CppCTDModel) {
            // lt lives as long as this map entry, so the logging bracket and the opened session
            // both end when the entry is removed.
            model.sessions.view(lifetime) { lt, (key, value) ->
                lt.bracketIfAlive({ logSessionCreated(key) },
                    { logSessionDestroyed(key) })
                getInstance(session.project).openSession(value, lt)
            }
        }

        private fun logSessionDestroyed(key: Int) {
            LOG.debug("CppCTDModel.session[$key] destroyed")
        }

        private fun logSessionCreated(key: Int) {
            LOG.debug("CppCTDModel.session[$key] created")
        }
    }

    private fun openSession(sessionModel: CppCTDSessionModel, lifetime: Lifetime) {
        // Looked up before starting, so a new session for an id that is already shown reuses that
        // run tab; null gives a fresh one.
        val descriptor = findDescriptor(sessionModel.id)

        val session = createAndStartCTDebugSession(project, sessionModel, lifetime, sessionModel.id.toLong()) { manager, starter ->
            startSession(sessionModel, descriptor, manager, starter)
        }
        sessionModel.onEvaluationFinished.advise(lifetime) { stopSession(session) }
        // Tagging lets findDescriptor and findSessionId map this tab back to the session id.
        session.runContentDescriptor.component.putUserData(SESSION_ID, sessionModel.id)
    }

    private fun findDescriptor(id: Int): RunContentDescriptor? {
        RunContentManager.getInstance(project).allDescriptors.forEach {
            val sessionId = getSessionId(it.component)
            if (sessionId != null && sessionId == id) {
                return it
            }
        }
        return null
    }

    private fun stopSession(session: XDebugSession) {
        session.stop()
    }

    private fun startSession(
        model: CppCTDSessionModel,
        descriptor: RunContentDescriptor?,
        xDebuggerManager: XDebuggerManager,
        xDebugProcessStarter: XDebugProcessStarter
    ): XDebugSession {
        return xDebuggerManager.startSessionAndShowTab(model.name, descriptor, false, xDebugProcessStarter)
    }
}
