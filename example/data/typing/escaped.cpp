"a\<caret>"
