// Stand-in for the host IDE's editor text attributes.
package com.intellij.openapi.editor.markup

import java.awt.Color

class TextAttributes(val foregroundColor: Color?, val fontType: Int)
