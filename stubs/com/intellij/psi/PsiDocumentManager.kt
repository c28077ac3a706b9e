// Stand-in for the host IDE's map from files to their documents.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class PsiDocumentManager {
    fun getDocument(file: PsiFile): Document? = file.document

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.service()
    }
}
