int a = b +<caret>
