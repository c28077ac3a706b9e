// Stand-in for the host IDE's factory of in-memory files: a file made from text, with its document.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class PsiFileFactory(private val project: Project) {
    fun createFileFromText(name: String, fileType: FileType, text: CharSequence, modificationStamp: Long, eventSystemEnabled: Boolean, markAsCopy: Boolean): PsiFile =
        PsiFile(project, null, fileType, DocumentImpl(text).also { it.modificationStamp = modificationStamp })

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = project.service()
    }
}
