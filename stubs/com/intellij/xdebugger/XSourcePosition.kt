// Stand-in for the host IDE's debugger framework: a position in a source file (zero-based line),
// made from a line or from an offset in the file's text.
package com.intellij.xdebugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
    val file: VirtualFile
    val line: Int
    val offset: Int
}

object XDebuggerUtil {
    private class Position(override val file: VirtualFile, override val line: Int, override val offset: Int) : XSourcePosition

    @JvmStatic
    fun getInstance() = this

    fun createPosition(file: VirtualFile, line: Int): XSourcePosition? =
        Position(file, line, document(file).getLineStartOffset(line))

    fun createPositionByOffset(file: VirtualFile, offset: Int): XSourcePosition? =
        Position(file, document(file).getLineNumber(offset), offset)

    private fun document(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)
}
