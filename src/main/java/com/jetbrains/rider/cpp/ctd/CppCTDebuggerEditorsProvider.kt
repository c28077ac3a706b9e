/*
 * Provides C++ editors for debugger expression fields. The expression text becomes an in-memory
 * PSI file of the C++ source type, and that file's document backs the editor. The
 * evaluate-expression field is turned off.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFileFactory
import com.intellij.util.LocalTimeCounter
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.jetbrains.rider.cpp.fileType.CppSourceFileType

internal class CppCTDebuggerEditorsProvider : XDebuggerEditorsProvider() {
  override fun getFileType(): FileType {
    return CppSourceFileType
  }

  override fun createDocument(project: Project, text: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document {
    // The source position and evaluation mode are ignored, so every expression gets the same kind
    // of standalone document.
    return text.createPsiDocument(project)
  }

  override fun isEvaluateExpressionFieldEnabled(): Boolean {
    return false
  }

  private fun XExpression.createPsiDocument(project: Project): Document{
    val factory = PsiFileFactory.getInstance(project)
    // The current local time is used as the modification stamp of the new file.
    val time = LocalTimeCounter.currentTime()
    val fileName = "dummy." + fileType.defaultExtension
    // Event handling is enabled on the file so that PsiDocumentManager can give it a document.
    val psiFile = factory.createFileFromText(fileName, fileType, expression, time, true, false)
    val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)
    // If no document can be obtained, an exception is thrown rather than returning null to the
    // debugger.
    @Suppress("FoldInitializerAndIfToElvis")
    if (document == null) {
      throw IllegalStateException("Failed to create document")
    }
    return document
  }
}
