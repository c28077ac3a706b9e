// Stand-in for the IDE's front end: the text attribute keys registered for backend ids.
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey

class TextAttributesRegistrationHost {
    fun getTextAttributesKey(id: String): TextAttributesKey? = TextAttributesKey.find(id)

    companion object {
        fun getInstance(): TextAttributesRegistrationHost = ApplicationManager.getApplication().service()
    }
}
