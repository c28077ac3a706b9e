[<caret>]
