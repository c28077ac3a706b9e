// Stand-in for the host IDE's debugger framework: how a value and its type are rendered.
package com.intellij.xdebugger.frame.presentation

import com.intellij.openapi.editor.colors.TextAttributesKey

abstract class XValuePresentation {
    open fun getType(): String? = null

    abstract fun renderValue(renderer: XValueTextRenderer)

    interface XValueTextRenderer {
        fun renderValue(value: String)
        fun renderValue(value: String, key: TextAttributesKey)
    }
}
