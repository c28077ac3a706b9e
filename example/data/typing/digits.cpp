x = 1<caret>;
