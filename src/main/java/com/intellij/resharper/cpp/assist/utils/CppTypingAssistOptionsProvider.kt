/*
 * Holds the C++ typing assist settings as mutable properties with fixed starting values, and picks
 * the files they apply to by extension.
 */
package com.intellij.resharper.cpp.assist.utils

import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.psi.PsiFile
import com.intellij.resharper.cpp.assist.PreprocessorIndent

/**
 * The typing assist options of a project, with the defaults the IDE ships; the user's settings
 * change them.
 */
class CppTypingAssistOptionsProvider : TypingAssistOptionsProvider {
  override var isSurroundTypingEnabled = true
  override var smartBackspaceMode = SmartBackspaceMode.AUTOINDENT
  override var indentPreprocessorDirectives = PreprocessorIndent.None
  override var virtualSpaceOnEnter = false
  override var otherBracesStyle = BraceFormatStyle.END_OF_LINE
  /**
   * While true, checkIndentBeforeCase returns false without moving the lexer.
   */
  override var indentCaseFromSwitch = true
  override var indentAccessSpecifiersFromClass = false
  override var indentClassMembersFromAccessSpecifiers = false

  /**
   * The extension is compared in lower case, so main.CPP matches; a name without a dot matches
   * nothing.
   */
  override fun isApplicable(file: PsiFile): Boolean =
    file.name.substringAfterLast('.', "").lowercase() in setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++", "inl", "ipp", "tpp")
}
