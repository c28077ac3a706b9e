// Stand-in for the host IDE's debugger framework: a stack frame, its position and its children.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame {
  public XSourcePosition getSourcePosition() {
    return null;
  }

  public abstract void customizePresentation(ColoredTextContainer component);

  public abstract void computeChildren(XCompositeNode node);
}
