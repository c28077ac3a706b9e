@file:JvmName("DocOffsetAndVirtualKt")

package com.intellij.resharper.cpp.assist.utils

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.LogicalPosition
import com.jetbrains.rider.editors.offsetToDocCoordinates

fun CaretModel.moveTo(offset: DocOffsetAndVirtual) {
    val editor = currentCaret.editor
    val document = editor.document
    // Computed before any insertion; spaces go in at this offset, so its line and column stay
    // valid.
    val coordinates = offsetToDocCoordinates(document, offset.offset)

    // Without virtual space the caret can only go past the line end if real spaces are there
    if (!editor.settings.isVirtualSpace && offset.virtualDelta > 0) {
        document.insertString(offset.offset, " ".repeat(offset.virtualDelta))
    }

    // E.g. column 8 with delta 3 gives column 11.
    moveToLogicalPosition(LogicalPosition(coordinates.line, coordinates.column + offset.virtualDelta))
}
