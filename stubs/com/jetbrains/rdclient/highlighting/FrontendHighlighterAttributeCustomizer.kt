// Stand-in for the IDE's front end: the highlighter attributes known under a backend id.
package com.jetbrains.rdclient.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

object FrontendHighlighterAttributeCustomizer {
    fun getTextAttributesKey(id: String): TextAttributesKey? = TextAttributesKey.find(id)

    fun getTextAttributes(id: String): TextAttributes? = getTextAttributesKey(id)?.defaultAttributes
}
