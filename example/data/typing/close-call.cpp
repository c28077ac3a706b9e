f(a<caret>)
