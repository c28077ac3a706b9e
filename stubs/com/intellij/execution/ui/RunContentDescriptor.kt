// Stand-in for the host IDE's run tabs: a tab's descriptor, and the project's open tabs.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class RunContentDescriptor(val displayName: String, val component: JComponent) : Disposable {
    override fun dispose() {}
}

@Service(Service.Level.PROJECT)
class RunContentManager {
    val allDescriptors: MutableList<RunContentDescriptor> = CopyOnWriteArrayList()

    /**
     * The host IDE also takes an executor here and shows the tab; this stub only lists the
     * descriptor.
     */
    fun showRunContent(descriptor: RunContentDescriptor, contentToReuse: RunContentDescriptor?) {
        contentToReuse?.let { removeRunContent(it) }
        allDescriptors += descriptor
    }

    fun removeRunContent(descriptor: RunContentDescriptor): Boolean =
        allDescriptors.remove(descriptor).also { if (it) Disposer.dispose(descriptor) }

    companion object {
        fun getInstance(project: Project): RunContentManager = project.service()
    }
}
