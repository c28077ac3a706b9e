// Stand-in for the host IDE's code style settings of a project: the indent options.
package com.intellij.psi.codeStyle

import com.intellij.psi.PsiFile

class CodeStyleSettings {
    val indentOptions = CommonCodeStyleSettings.IndentOptions()

    fun getIndentOptionsByFile(file: PsiFile?): CommonCodeStyleSettings.IndentOptions = indentOptions
}

class CommonCodeStyleSettings {
    class IndentOptions {
        var INDENT_SIZE: Int = 4
        var TAB_SIZE: Int = 4
        var USE_TAB_CHARACTER: Boolean = false
    }
}
