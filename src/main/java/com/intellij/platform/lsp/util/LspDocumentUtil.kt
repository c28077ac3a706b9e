/*
 * Converts between document offsets and LSP line and character positions, giving null for
 * positions outside the document.
 */
package com.intellij.platform.lsp.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** The document offset of an LSP position, or null when the position is out of the document. */
fun getOffsetInDocument(document: Document, position: Position): Int? {
  if (position.line !in 0 until document.lineCount || position.character < 0) return null
  val offset = document.getLineStartOffset(position.line) + position.character
  // A character may reach the line end but not go past it: for a line spanning offsets 10 to 15,
  // character 5 gives 15 and character 6 gives null.
  return offset.takeIf { it <= document.getLineEndOffset(position.line) }
}

fun getRangeInDocument(document: Document, range: Range): TextRange? {
  val start = getOffsetInDocument(document, range.start) ?: return null
  val end = getOffsetInDocument(document, range.end) ?: return null
  return TextRange(start, end)
}

fun getLspPosition(document: Document, offset: Int): Position {
  val line = document.getLineNumber(offset)
  return Position(line, offset - document.getLineStartOffset(line))
}
