// Stand-in for the IDE's front end: text attributes as attributes of a text fragment.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RichAttributedTextPart

fun TextAttributes.toSimpleTextAttributes() = SimpleTextAttributes(fontType, foregroundColor)

fun RichAttributedTextPart.toSimpleTextAttributes() = SimpleTextAttributes(style, null)
