"abc<caret>"
