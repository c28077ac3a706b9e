// Stand-in for the host IDE's attributes of a text fragment: style bits and foreground colour.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = 0
        val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    }
}
