// Stand-in for the host IDE's program structure: an element lives in a file of a project; a file
// is backed by a virtual file and a document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val project: Project
}

open class PsiFile(override val project: Project, val virtualFile: VirtualFile?, val fileType: FileType?, val document: Document) : PsiElement {
    val name: String get() = virtualFile?.name ?: "dummy"
}
