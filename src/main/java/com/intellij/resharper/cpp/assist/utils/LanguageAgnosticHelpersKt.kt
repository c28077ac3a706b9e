/*
 * Wraps platform calls so that callers get results back: lexer scans rewind afterwards, commands
 * return their value, and document edits take ranges.
 */
@file:JvmName("LanguageAgnosticHelpersKt")

package com.intellij.resharper.cpp.assist.utils

import com.intellij.lexer.Lexer
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.TextRange

/**
 * Restores the saved position even when the action throws, so a lookahead leaves the lexer where
 * it was.
 */
inline fun <TLexer : Lexer, R> TLexer.use(action: () -> R): R {
    val position = currentPosition

    try {
        return action()
    } finally {
        restore(position)
    }
}

inline fun <T> executeCommand(project: Project? = null,
                              @NlsContexts.Command name: String? = null,
                              groupId: String? = null,
                              crossinline command: () -> T) : T {
    // Filled by the lambda inside the command; it stays null if the command never runs it.
    var result: T? = null

    CommandProcessor.getInstance().executeCommand(project, { result = command() }, name, groupId)

    // A nullable T passes a null result through.
    @Suppress("UNCHECKED_CAST")
    return result as T
}

fun Document.deleteString(range : TextRange) {
    deleteString(range.startOffset, range.endOffset)
}

/**
 * The end offset excludes the line separator, so the length counts only the line's own characters.
 */
fun Document.getLineLength(line: Int) = getLineEndOffset(line) - getLineStartOffset(line)
