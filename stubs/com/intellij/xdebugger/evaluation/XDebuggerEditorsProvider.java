// Stand-in for the host IDE's debugger framework: gives the documents of expression editors.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XDebuggerEditorsProvider {
  public abstract FileType getFileType();

  public abstract Document createDocument(Project project, XExpression expression, XSourcePosition sourcePosition, EvaluationMode mode);

  public boolean isEvaluateExpressionFieldEnabled() {
    return true;
  }
}
