package com.intellij.platform.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI

/**
 * A plug-in's description of its language server: the files it serves, how to start it and which
 * of its features the IDE uses.
 */
abstract class LspServerDescriptor(val project: Project, val presentableName: String) {
  abstract fun isSupportedFile(file: VirtualFile): Boolean

  abstract fun createCommandLine(): List<String>

  open val lspGoToDefinitionSupport: Boolean = true

  open val lspGoToTypeDefinitionSupport: Boolean = true

  open fun getLanguageId(file: VirtualFile): String = file.extension ?: ""

  open fun getFileUri(file: VirtualFile): String = file.toNioPath().toUri().toString()

  open fun findFileByUri(fileUri: String): VirtualFile? =
    URI(fileUri).takeIf { it.scheme == "file" }?.let { LocalFileSystem.getInstance().findFileByPath(it.path) }
}
