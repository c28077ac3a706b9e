// Stand-in for the host IDE's file-document manager: loads a file's document once and keeps it.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getCachedDocument(file: VirtualFile): Document? = documents[file]
    /**
     * Never returns null in this stub, unlike the IDE's getDocument, which can return null.
     */
    fun getDocument(file: VirtualFile): Document = documents.getOrPut(file) { DocumentImpl(String(file.contentsToByteArray())) }

    companion object {
        @JvmStatic
        fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().service()
    }
}
