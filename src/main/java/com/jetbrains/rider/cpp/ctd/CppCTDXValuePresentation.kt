/*
 * Renders a rich attributed text model as the debugger's value text, one part at a time, and
 * reports the type string on its own.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer

internal class CppCTDXValuePresentation(val myType: String?, val myValue: RichAttributedTextModel)
  : XValuePresentation() {
  override fun renderValue(renderer: XValueTextRenderer) {
    for (part in myValue.parts) {
      // The frontend customizer is asked for the key first and the registration host second. A
      // part with no key, or a key that neither resolves, is drawn as plain text.
      val key = part.textAttributesKey?.let {
        FrontendHighlighterAttributeCustomizer.getTextAttributesKey(it)
          ?: TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it)
      }
      if (key != null) renderer.renderValue(part.text, key)
      else renderer.renderValue(part.text)
    }
  }

  override fun getType(): String? {
    return myType
  }
}
