"<caret>"
