f(<caret>x)
