f(<caret>)
