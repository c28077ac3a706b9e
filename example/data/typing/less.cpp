a <caret>
