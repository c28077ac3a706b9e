/*
 * Describes the typing-assist settings that a project-level service supplies; callers fetch the
 * implementation through getInstance and read the flags and styles from it.
 */
package com.intellij.resharper.cpp.assist.utils

import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.resharper.cpp.assist.PreprocessorIndent

interface TypingAssistOptionsProvider {
    val isSurroundTypingEnabled: Boolean
    val smartBackspaceMode: SmartBackspaceMode
    val indentPreprocessorDirectives: PreprocessorIndent
    val virtualSpaceOnEnter: Boolean

    /**
     * Tells whether this provider's options should be used for the given file.
     */
    fun isApplicable(file: PsiFile): Boolean

    val otherBracesStyle: BraceFormatStyle
        get() = TODO("OTHER_BRACES")

    val indentCaseFromSwitch: Boolean
        get() = TODO("INDENT_CASE_FROM_SWITCH")

    val indentAccessSpecifiersFromClass: Boolean
        get() = TODO("INDENT_ACCESS_SPECIFIERS_FROM_CLASS")

    val indentClassMembersFromAccessSpecifiers: Boolean
        get() = TODO("INDENT_CLASS_MEMBERS_FROM_ACCESS_SPECIFIERS")


    /**
     * Defaults to true; an implementation may override it.
     */
    val isExperimentalCppTypingAssist: Boolean
        get() = true

    companion object {
        /**
         * Resolves the implementation registered as a project service, so each project gets its
         * own instance.
         */
        fun getInstance(project: Project): TypingAssistOptionsProvider {
            return project.service()
        }
    }
}
