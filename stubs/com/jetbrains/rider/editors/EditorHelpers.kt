// Stand-in for the IDE front end's editor helpers: an editor's program file and an offset's line
// and column.
package com.jetbrains.rider.editors

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.psi.PsiFile

fun Editor.getPsiFile(): PsiFile? = project?.let { PsiFile(it, virtualFile, null, document) }

fun offsetToDocCoordinates(document: Document, offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
}
