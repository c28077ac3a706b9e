// Stand-in for the IDE's protocol library: a text in parts, each with an optional highlighter key
// and its own style (SimpleTextAttributes style bits).
package com.jetbrains.rd.ide.model

class RichAttributedTextModel(val parts: List<RichAttributedTextPart>)

class RichAttributedTextPart(val text: String, val textAttributesKey: String? = null, val style: Int = 0)
