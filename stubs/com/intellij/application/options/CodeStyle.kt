// Stand-in for the host IDE's code style access: the settings of an editor's project.
package com.intellij.application.options

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.psi.codeStyle.CodeStyleSettings

object CodeStyle {
    @JvmStatic
    fun getSettings(editor: Editor): CodeStyleSettings = editor.project!!.service()
}
