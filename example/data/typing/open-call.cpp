f(a<caret>
