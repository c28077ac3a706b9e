package com.intellij.platform.lsp.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import java.util.concurrent.CopyOnWriteArrayList

/** The project's running language servers. */
class LspServerManagerImpl(private val project: Project) {
  internal val servers = CopyOnWriteArrayList<LspServerImpl>()

  /** Starts a server for [descriptor] unless one for the same kind of descriptor runs. */
  fun ensureServerStarted(descriptor: LspServerDescriptor): LspServerImpl =
    servers.find { it.descriptor.javaClass == descriptor.javaClass } ?: LspServerImpl(descriptor).also {
      it.start()
      servers.add(it)
    }

  /** Opens [file] in every server whose descriptor supports it. */
  fun fileOpened(file: VirtualFile) {
    servers.filter { it.descriptor.isSupportedFile(file) }.forEach { it.sendDidOpen(file) }
  }

  fun getServersWithThisFileOpen(file: VirtualFile): List<LspServerImpl> = servers.filter { it.isFileOpened(file) }

  fun stopServers() {
    servers.forEach { it.stop() }
    servers.clear()
  }

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): LspServerManagerImpl = project.service()
  }
}
