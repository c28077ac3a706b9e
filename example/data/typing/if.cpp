if (x)<caret>
