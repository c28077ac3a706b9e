/*
 * Routes Backspace through the C++ typing assist when it is enabled, and falls back to the
 * original handler whenever the assist does not report the key as handled or throws.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.codeInsight.editorActions.BackspaceHandler
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import java.util.concurrent.CancellationException

class CppBackspaceHandler(originalHandler: EditorActionHandler) : BackspaceHandler(originalHandler) {
  override fun executeWriteAction(editor: Editor, caret: Caret, dataContext: DataContext?) {
    if (isCppFrontendTypingAssistEnabled()) {
      try {
        if (CppDeleteHandler.handleBackspacePressed(editor, caret, dataContext)) {
          return
        }
      } catch (ex: Throwable) {
        // Cancellation is rethrown so it still aborts the action; any other failure is logged and
        // the default backspace runs instead.
        if (ex is CancellationException) {
          throw ex
        }
        Logger.getInstance(CppBackspaceHandler::class.java).error(ex)
      }
    }

    myOriginalHandler.execute(editor, caret, dataContext)
  }
}
