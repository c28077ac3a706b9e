package com.intellij.resharper.cpp.assist

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import java.util.concurrent.CancellationException

// IntelliJ wants the function to return Result != null. However, our implementation needs to do stuff with "beforeChar",
// i.e. before the char is inserted! If we handle it now, return Result.Stop. If not, return Result.Continue
class CppTypedHandlerDelegate : TypedHandlerDelegate() {
    /**
     * STOP means the quote or bracket was fully handled here and the platform does not insert it
     * again. CONTINUE falls through to default typing.
     */
    override fun beforeSelectionRemoved(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
        if (!isCppFrontendTypingAssistEnabled()) return Result.CONTINUE

        try {
            if (!TypingAssistOptionsProvider.getInstance(project).isApplicable(file)) return Result.CONTINUE

            when (c) {
                '"', '\'' -> if (CppQuoteHandler.handleQuoteTyped(c, project, editor)) return Result.STOP
                ')', '>', ']' -> if (CppBraceHandler.handleRightBracketTyped(c, project, editor)) return Result.STOP
                '<' -> if (CppBraceHandler.handleLTTyped(c, project, editor)) return Result.STOP
            }
        }
        catch (e: Throwable) {
            // Cancellation must propagate. Any other failure is logged, and typing falls back to
            // the default behaviour.
            if (e is CancellationException) throw e
            Logger.getInstance(CppTypedHandlerDelegate::class.java).error(e)
        }

        return super.beforeSelectionRemoved(c, project, editor, file)
    }
}
