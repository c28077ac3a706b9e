// Stand-in for the host IDE's text attribute keys: each created key is registered by its name.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes?) {
    companion object {
        private val keys = ConcurrentHashMap<String, TextAttributesKey>()

        @JvmStatic
        fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes?): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(it, defaultAttributes) }

        @JvmStatic
        fun find(externalName: String): TextAttributesKey? = keys[externalName]
    }
}
