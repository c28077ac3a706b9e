'<caret>'
