package com.intellij.resharper.cpp.assist.utils

import com.intellij.psi.codeStyle.CommonCodeStyleSettings

object FormatterImplHelper {
  fun addIndent(indent: CharSequence, step: CharSequence): String = "$indent$step"
}

/**
 * One indent step: a tab, or INDENT_SIZE spaces.
 */
fun getIndentStr(options: CommonCodeStyleSettings.IndentOptions): String =
  if (options.USE_TAB_CHARACTER) "\t" else " ".repeat(options.INDENT_SIZE)
