(<caret>)
